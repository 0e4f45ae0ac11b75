/*
 * Turns every VFX content definition in a load report into a named, cleaned particle effect,
 * reporting problems as diagnostics. Each definition takes its recipe from exactly one source,
 * tried in the order preset, inline recipe, file. The raw JSON is then passed through
 * VfxRecipe.clean. Definitions that fail to resolve, or clean to nothing drawable, are skipped
 * with an error, and the rest are stored under their id.
 */
package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.VfxInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * {@link ai.resourcepack.engine.api.ContentKind#VFX} definitions → particle effects.
 *
 * <p>A definition takes its recipe from a {@code preset:}, an inline {@code recipe:}
 * or a {@code file:}. Without {@code name:} it is named after the preset, or else
 * after its id's path. Each recipe is cleaned; one that cannot be drawn is skipped
 * with an error, and one that needed cleaning gets a warning.</p>
 */
public final class VfxDefinitions {

    /**
     * Both collections are unmodifiable copies, so the caller cannot change what parse built.
     */
    public record Result(Map<ContentId, VfxEntry> effects, List<Diagnostic> diagnostics) {}

    private VfxDefinitions() {}

    public static Result parse(LoadReport loaded, Function<String, String> readFile) {
        Map<ContentId, VfxEntry> effects = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // No report means no definitions, so the result is empty and carries no diagnostics.
        if (loaded == null) {
            return new Result(Map.of(), List.of());
        }
        // This may trigger the one-time load of the rules file, and it throws if that file is
        // missing or malformed.
        VfxData data = VfxData.get();
        Gson gson = new Gson();

        for (ContentDefinition definition : loaded.definitions(ContentKind.VFX)) {
            DefinitionNode body = definition.body();
            String origin = definition.origin();
            String where = definition.id().toString();
            // A blank or whitespace-only name counts as absent, so the fallback name is used
            // instead.
            Optional<String> named = body.string("name").map(String::trim).filter(s -> !s.isEmpty());

            JsonElement raw;
            String name;
            String preset = null;
            // Only trimmed here. data.preset also lower-cases, so "Fire " and "fire" find the same
            // preset.
            Optional<String> presetKey = body.string("preset").map(String::trim);
            if (presetKey.isPresent()) {
                Optional<VfxData.Preset> found = data.preset(presetKey.get());
                if (found.isEmpty()) {
                    // An unknown preset is refused here rather than shipped.
                    diagnostics.add(Diagnostic.error(origin, where, "preset: "
                            + presetKey.get() + " is not one of the presets. /rp vfx presets lists them. Skipped."));
                    continue;
                }
                // The canonical key is stored rather than the typed one. It stays null for the
                // recipe and file arms.
                preset = found.get().key();
                raw = found.get().recipe();
                name = named.orElse(found.get().name());
            } else if (body.has("recipe")) {
                // The definition's raw value is turned into a Gson tree so all three arms hand
                // clean the same JsonElement type.
                raw = gson.toJsonTree(body.raw("recipe"));
                name = named.orElse(definition.id().path());
            } else if (body.string("file").isPresent()) {
                String file = body.string("file").get().trim();
                // Without a reader, every file: definition falls through to the error below.
                String text = readFile == null
                        ? null
                        : readFile.apply(file);
                // An empty or blank file is reported the same way as a file that does not exist.
                if (text == null || text.isBlank()) {
                    diagnostics.add(Diagnostic.error(origin, where, "file: " + file + " is not a file in the content folder. Skipped."));
                    continue;
                }
                try {
                    // Gson's syntax errors extend JsonParseException, so malformed text is caught
                    // below.
                    raw = JsonParser.parseString(text);
                } catch (JsonParseException e) {
                    diagnostics.add(Diagnostic.error(origin, where, "file: " + file + " is not JSON: " + e.getMessage() + " Skipped."));
                    continue;
                }
                name = named.orElse(definition.id().path());
            } else {
                diagnostics.add(Diagnostic.error(origin, where, "A VFX needs preset: (one of /rp vfx presets), recipe: or file:. Skipped."));
                continue;
            }

            // Clean the recipe: an undrawable one is skipped, fixable problems become warnings.
            VfxRecipe recipe = VfxRecipe.clean(raw);
            // An undrawable recipe is reported with the problems clean collected, and the
            // definition is dropped.
            if (!recipe.drawable()) {
                diagnostics.add(Diagnostic.error(origin, where,"Nothing in it can be drawn, so it was left out: " + String.join("; ", recipe.problems())));
                continue;
            }
            if (!recipe.problems().isEmpty()) {
                diagnostics.add(Diagnostic.warning(origin, where,"Cleaned the way Studio cleans a recipe: " + String.join("; ", recipe.problems())));
            }
            // A later definition with the same id replaces an earlier one.
            effects.put(definition.id(), new VfxEntry(new VfxInfo(definition.id(), name, recipe.duration(), VfxInfo.Source.CONTENT, preset), recipe));
        }
        // Map.copyOf does not promise to keep the definitions' insertion order.
        return new Result(Map.copyOf(effects), List.copyOf(diagnostics));
    }
}
