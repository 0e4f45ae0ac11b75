/*
 * Pairs a stinger's info with the glyph and colours its titles are built from.
 */
package ai.resourcepack.engine.core.stinger;

import ai.resourcepack.engine.api.StingerInfo;

public record StingerEntry(StingerInfo info, String glyph, String inColor, String outColor, String autoColor) {
}
