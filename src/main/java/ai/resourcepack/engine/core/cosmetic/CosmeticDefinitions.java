package ai.resourcepack.engine.core.cosmetic;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.armor3d.Armor3dBaker;
import ai.resourcepack.engine.core.armor3d.Armor3dBlockbench;
import ai.resourcepack.engine.core.armor3d.Armor3dSet;
import ai.resourcepack.engine.core.item.ModelSources;
import ai.resourcepack.engine.core.pack.PackFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/// Parses cosmetic definitions into [Cosmetic]s.
///
/// A cosmetic is a `.bbmodel` of cubes, baked with [Armor3dBaker].
/// A definition may name `name`, `model` and `slot`; the model
/// defaults to the id, and the slot is read off the model when the
/// definition does not say.
public final class CosmeticDefinitions {

    /// The keys a cosmetic block may name. Anything else gets a warning.
    private static final Set<String> KEYS = Set.of("name", "model", "slot");

    /// What a slot may be called.
    static final Pattern SLOT = Pattern.compile("[a-z0-9_-]{1,32}");

    private CosmeticDefinitions() {}

    /// Everything parsed from the loaded cosmetic definitions.
    ///
    /// @param cosmetics every valid cosmetic under its namespaced id
    /// @param baked     the part geometry each one is worn with, under
    ///                  the same ids
    /// @param models    the source `.bbmodel` path each one came from,
    ///                  consumable models only
    /// @param diagnostics what could not load, for the operator
    public record Result(Map<String, Cosmetic> cosmetics, Map<String, Armor3dBaker.Baked> baked,
                         Map<String, String> models, List<Diagnostic> diagnostics) {

        /// A result with no cosmetics and no diagnostics.
        public static Result empty() {
            return new Result(Map.of(), Map.of(), Map.of(), List.of());
        }
    }

    /// Read every cosmetic definition into a cosmetic.
    ///
    /// A bad model is a diagnostic, and the rest still loads.
    ///
    /// @param loaded the loaded definitions, or `null` for none
    /// @param files  the pack the models are read from
    /// @return the cosmetics that loaded, and a complaint about each one
    ///         that did not
    public static Result parse(LoadReport loaded, PackFiles files) {
        // With no definitions loaded, there is nothing to parse and nothing to complain about.
        if (loaded == null) return Result.empty();
        // Linked maps keep the definitions in load order, so lists built from these maps are
        // stable.
        Map<String, Cosmetic> cosmetics = new LinkedHashMap<>();
        Map<String, Armor3dBaker.Baked> baked = new LinkedHashMap<>();
        Map<String, String> models = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (ContentDefinition definition : loaded.definitions(ContentKind.COSMETIC)) {
            DefinitionNode body = definition.body();
            String origin = definition.origin();
            String namespace = definition.id().namespace();
            String path = definition.id().path();
            // Unknown keys only warn and the definition still loads, so a typo in a key does not
            // drop the cosmetic.
            for (String key : body.keys()) {
                if (!KEYS.contains(key)) {
                    diagnostics.add(Diagnostic.warning(origin, path, key + " is not a cosmetic setting, "
                            + "so it was ignored. A cosmetic takes name, model and slot."));
                }
            }

            // The model id defaults to the cosmetic's own id.
            String model = body.string("model").orElse(path);
            // The model is only looked up in the cosmetic's own namespace.
            Optional<ModelSources.Found> found = ModelSources.find(namespace, model, ".bbmodel", fileId -> files.read(namespace, fileId));
            if (found.isEmpty()) {
                diagnostics.add(Diagnostic.error(origin, path, "No model at "
                        + ModelSources.describe(namespace, model, ".bbmodel") + ". A cosmetic is a Blockbench "
                        + "project on the player template, with cubes in groups named after the bones they ride."));
                continue;
            }

            Optional<Armor3dBlockbench.Source> source = Armor3dBlockbench.read(found.get().bytes(),
                    origin, path, diagnostics
            );
            // The reader was handed the diagnostics list, so a model it rejects is skipped here
            // without adding a second complaint.
            if (source.isEmpty()) continue;
            if (!source.get().quads().isEmpty()) {
                // Mesh faces are left out with a warning; the cubes still load.
                diagnostics.add(Diagnostic.warning(origin, path, "The model has mesh faces, which a "
                        + "cosmetic cannot draw (only the client's armour shaders can, and a cosmetic is not "
                        + "armour). They are left out; use cubes."));
            }

            // Every cosmetic is baked under `cosmetics/<path>`, so it cannot share a baked path
            // with other content of the same id. The name falls back to the path, as in the
            // [Cosmetic] below.
            Armor3dBaker.Baked set = Armor3dBaker.bakeCosmetic(namespace, "cosmetics/" + path,
                    body.string("name").orElse(path), source.get());
            // `allMatch` is true on an empty stream, so a set with no pieces at all is rejected
            // here too.
            if (set.set().pieces().values().stream().allMatch(piece -> piece.parts().isEmpty())) {
                diagnostics.add(Diagnostic.error(origin, path, "The model has no cubes on any bone, so there is "
                        + "nothing to wear. Name its groups " + Armor3dBaker.BONES.keySet() + "."));
                continue;
            }

            // Only a written slot is trimmed and lower-cased. The default is always `head` or
            // `back`, which already fits [#SLOT].
            String slot = body.string("slot").map(s -> s.trim().toLowerCase(Locale.ROOT))
                    .orElseGet(() -> defaultSlot(set.set()));
            if (!SLOT.matcher(slot).matches()) {
                diagnostics.add(Diagnostic.error(origin, path, "slot: " + slot + " is not a slot name. Use "
                        + "lower-case letters, digits, - and _, such as back or hat."));
                continue;
            }

            // The same `namespace:path` key is used in all three maps, so they line up entry for
            // entry.
            String id = namespace + ":" + path;
            cosmetics.put(id, new Cosmetic(id, body.string("name").orElse(path), slot, set.set()));
            baked.put(id, set);
            // Models that are not consumable get no entry, so `models` may hold fewer ids than
            // `cosmetics`.
            if (found.get().consumable()) {
                models.put(id, found.get().path());
            }
        }
        // The maps are read-only views of maps nothing else holds. The diagnostics are copied.
        return new Result(Collections.unmodifiableMap(cosmetics), Collections.unmodifiableMap(baked),
                Collections.unmodifiableMap(models), List.copyOf(diagnostics));
    }

    /// Work out where a model is worn from where it sits.
    ///
    /// Anything with a part on a bone other than the head is a back
    /// thing, and anything else is a head thing.
    static String defaultSlot(Armor3dSet set) {
        for (Armor3dSet.Worn worn : set.pieces().values()) {
            for (Armor3dSet.Part part : worn.parts()) {
                // The first part off the head decides it. A set with no parts at all counts as
                // `head`.
                if (!"head".equals(part.bone())) return "back";
            }
        }
        return "head";
    }
}
