package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Puts the files for the bundle's VFX into the resource pack.
 *
 * <p>Only effects whose namespace is in the {@link Bundle} are written. A file
 * some earlier contributor already added is kept as it is.</p>
 */
public final class VfxAssets implements PackContributor {

    private final Map<ContentId, VfxEntry> effects;

    /** Whether VFX files are written at all. */
    private final boolean supported;

    public VfxAssets(Map<ContentId, VfxEntry> effects, boolean supported) {
        // The map is kept, not copied, and read only when contribute runs.
        this.effects = effects;
        this.supported = supported;
    }

    @Override
    public void contribute(Bundle bundle, LoadReport loaded, Contribution into) {
        // Unsupported or empty writes nothing, whatever the bundle holds.
        if (!this.supported || this.effects.isEmpty()) {
            return;
        }
        List<VfxRecipe> mine = new ArrayList<>();
        for (Map.Entry<ContentId, VfxEntry> e : effects.entrySet()) {
            // Effects from namespaces outside the bundle are left out.
            if (bundle.namespaces().contains(e.getKey().namespace())) {
                mine.add(e.getValue().recipe());
            }
        }
        // With no effect for this bundle, VfxPack is never asked for files.
        if (mine.isEmpty()) {
            return;
        }
        // The first file written under a path wins; later ones under the same path are dropped.
        for (Map.Entry<String, byte[]> file : VfxPack.files(mine).entrySet()) {
            if (!into.has(file.getKey())) {
                into.add(file.getKey(), file.getValue());
            }
        }
    }
}
