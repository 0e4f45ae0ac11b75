/*
 * Gathers the bundle's own effects that have an index, asks TextEffectShaders for each shader
 * group's files, and writes them under the shaders folder. The first group that covers packFormat
 * goes to the pack root; every other group goes under its own directory and is registered as an
 * overlay with its format range. The `based` flag carries across groups so that only one group
 * takes the root. If the bundle already holds any of the root files, that group is moved into its
 * overlay, with a warning unless every existing copy carries the merge marker.
 */
package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Writes the shader files for this bundle's own text effects, at the pack root for the
 * group that covers the pack format and in overlays for the others.
 *
 * <p>When the bundle already carries its own text shader, the effects go in an overlay
 * instead of replacing it, and a warning is given unless every existing shader is marked
 * as mergeable.</p>
 */
public final class TextEffectAssets implements PackContributor {

    private static final String SHADERS = "assets/minecraft/shaders/";

    private final Map<ContentId, TextEffectDefinitions.Authored> effects;
    private final Map<ContentId, Integer> indices;
    private final int packFormat;

    public TextEffectAssets(final Map<ContentId, TextEffectDefinitions.Authored> effects,
                            final Map<ContentId, Integer> indices, final int packFormat) {
        this.effects = effects;
        this.indices = indices;
        this.packFormat = packFormat;
    }

    @Override
    public void contribute(final Bundle bundle, final LoadReport loaded, final Contribution into) {
        final List<TextEffectShaders.Effect> mine = new ArrayList<>();
        for (final TextEffectDefinitions.Authored effect : effects.values()) {
            final Integer index = indices.get(effect.id());
            // An effect is skipped when it has no index or when its id's namespace is not one of
            // this bundle's namespaces.
            if (index != null && bundle.namespaces().contains(effect.id().namespace())) {
                mine.add(new TextEffectShaders.Effect(effect.id().toString(), index, effect.glsl(), effect.pad()));
            }
        }
        // With no effects, no files, overlays or warnings are added.
        if (mine.isEmpty()) return;

        final TextEffectShaders shaders = TextEffectShaders.get();
        boolean based = false;
        for (final TextEffectShaders.Group group : shaders.groups()) {
            // Only the first covering group can be the base; a later group that also covers
            // packFormat is written as an overlay.
            boolean base = !based && group.covers(packFormat);
            String root = base ? "" : group.directory() + "/";

            final Map<String, String> files = shaders.files(group, mine);
            if (base && files.keySet().stream().anyMatch(name -> into.has(SHADERS + name))) {
                // Overlays are read from pack format 18 on.
                final boolean overlays = packFormat >= 18;
                // Below format 18 this stays false, so the warning is always given there; files
                // whose read comes back empty are left out of the check.
                final boolean merges = overlays && files.keySet().stream()
                        .map(name -> into.read(SHADERS + name))
                        .flatMap(Optional::stream)
                        .allMatch(content -> new String(content, StandardCharsets.UTF_8).contains("// rpai-merge:"));
                if (!merges) {
                    into.warn(bundle.name(), "text-effects", !overlays
                            ? "This bundle already has its own text shader, and this Minecraft reads no overlays (1.20.2+), so its own shader is kept and Text Effects do not draw on this version."
                            : "This bundle already has its own text shader, so Text Effects for this server's version go in an overlay above it, and that shader stops drawing.");
                }
                // Since based stays false, a later group that also covers the format may still
                // take the root.
                base = false;
                root = group.directory() + "/";
            }
            based |= base;
            // From format 18 the root files are also copied into the group's directory. For
            // example, at format 20 the base group writes both "assets/…" and "dir/assets/…" and
            // then registers its overlay, while at format 15 it writes only the root copy.
            final boolean both = base && packFormat >= 18;

            for (final Map.Entry<String, String> file : files.entrySet()) {
                final byte[] bytes = file.getValue().getBytes(StandardCharsets.UTF_8);
                into.add(root + SHADERS + file.getKey(), bytes);
                if (both) into.add(group.directory() + "/" + SHADERS + file.getKey(), bytes);
            }
            // Only a root-only base group, below format 18, registers no overlay.
            if (base && !both) continue;

            into.overlay(group.directory(), group.minFormat(), group.maxFormat());
        }
    }
}
