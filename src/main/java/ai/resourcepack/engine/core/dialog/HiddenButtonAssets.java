package ai.resourcepack.engine.core.dialog;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;
import ai.resourcepack.engine.libs.dialogruntime.DialogHiddenButton;
import ai.resourcepack.engine.libs.dialogruntime.DialogShaderRevision;

import java.util.Map;
import java.util.Set;

/**
 * Adds the hidden-button files and their overlays to a bundle, only when the
 * bundle ships a namespace that has dialogs. A copy already in the bundle is kept
 * when {@link DialogShaderRevision} prefers it over ours.
 */
public final class HiddenButtonAssets implements PackContributor {

    private final Set<ContentId> dialogs;

    public HiddenButtonAssets(Set<ContentId> dialogs) {
        this.dialogs = dialogs;
    }

    @Override
    public void contribute(Bundle bundle, LoadReport loaded, Contribution into) {
        // Skip the whole contribution unless a dialog's namespace is among the bundle's
        // namespaces.
        if (dialogs.stream().noneMatch(id -> bundle.namespaces().contains(id.namespace()))) return;
        for (DialogHiddenButton.Overlay overlay : DialogHiddenButton.overlays()) {
            // Overlays are declared before the files that live in them are added.
            into.overlay(overlay.directory(), overlay.minFormat(), overlay.maxFormat());
        }
        for (Map.Entry<String, byte[]> file : DialogHiddenButton.files().entrySet()) {
            byte[] had = into.read(file.getKey()).orElse(null);
            // This compares identity: the bundle's copy is kept only when pick returns that same
            // array.
            if (had != null && DialogShaderRevision.pick(had, file.getValue()) == had) continue;
            into.add(file.getKey(), file.getValue());
        }
    }
}
