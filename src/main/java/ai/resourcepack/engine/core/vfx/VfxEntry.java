/*
 * Pairs an effect's public info with the recipe that builds it.
 */
package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.api.VfxInfo;

public record VfxEntry(VfxInfo info, VfxRecipe recipe) {
}
