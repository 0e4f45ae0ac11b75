package ai.resourcepack.engine.core.distribution;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.ShaderObjectInfo;
import ai.resourcepack.engine.api.TextEffectInfo;
import ai.resourcepack.engine.api.TransitionInfo;
import ai.resourcepack.engine.api.VfxInfo;
import ai.resourcepack.engine.core.armor3d.Armor3dSet;
import ai.resourcepack.engine.core.pack.PlainPack;
import ai.resourcepack.engine.core.transition.TransitionEntry;
import ai.resourcepack.engine.core.transition.TransitionTitles;
import ai.resourcepack.engine.core.vfx.VfxEntry;
import ai.resourcepack.engine.core.vfx.VfxRecipe;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The entries the Studio folders hold beside their pack, for the catalogues' Studio suppliers: each
 * finished pack in the content folder with a {@code studio-content.json}, read on every load.
 *
 * <p>The file holds each kind's entries under their ids, with the fields their constructors take:
 * <pre>
 * {"objects":     {"studio:lamp": {"model": "rpai:shader3d_0", "size": 1.5, "states": {"off": 0, "on": 1}}},
 *  "vfx":         {"studio:sparks": {"name": "Sparks", "preset": null, "recipe": {"duration": 30, "layers": [...]}}},
 *  "textEffects": {"studio:glow": {"name": "Glow", "color": "#fe8e21", "preset": null}},
 *  "transitions": {"studio:fade": {"name": "Fade", "inTicks": 10, "holdTicks": 20, "outTicks": 10,
 *                  "soundIn": "block.note_block.bell", "soundOut": null, "glyph": "\ue000",
 *                  "inColor": "#000000", "outColor": "#000000", "autoColor": "#000000"}},
 *  "armor":       {"knight": {"name": "Knight", "pieces": {"HELMET": {"piece": "HELMET",
 *                  "item": "studio:armor3d/knight/helmet", "parts": [], "equipment": null}},
 *                  "shaderProtocols": [[770, 772]], "modelPrefix": null}}}
 * </pre>
 * The 3D armour sets go by their bare names, as a set pushed to the engine does. An entry the engine
 * cannot use is left out with a diagnostic. When two folders hold one id, the first folder by name
 * keeps it.
 */
public final class StudioContent {

    private static final Gson GSON = new Gson();

    private record ObjectJson(String model, double size, Map<String, Integer> states) {}

    private record VfxJson(String name, String preset, JsonElement recipe) {}

    private record TextEffectJson(String name, String color, String preset) {}

    private record TransitionJson(String name, int inTicks, int holdTicks, int outTicks, String soundIn,
                                  String soundOut, String glyph, String inColor, String outColor, String autoColor) {}

    private record ArmorJson(String name, Map<Armor3dSet.Piece, Armor3dSet.Worn> pieces, List<int[]> shaderProtocols,
                             String modelPrefix) {}

    /** Each replaced whole on a load, so a catalogue sees a new map only when the folders were read again. */
    private volatile Map<ContentId, ShaderObjectInfo> objects = Map.of();
    private volatile Map<ContentId, VfxEntry> vfx = Map.of();
    private volatile Map<ContentId, TextEffectInfo> textEffects = Map.of();
    private volatile Map<ContentId, TransitionEntry> transitions = Map.of();
    private volatile Map<String, Armor3dSet> armour = Map.of();

    /** Reads every Studio folder in {@code contentRoot}, and tells what was left out. */
    public List<Diagnostic> load(Path contentRoot) {
        Map<ContentId, ShaderObjectInfo> readObjects = new LinkedHashMap<>();
        Map<ContentId, VfxEntry> readVfx = new LinkedHashMap<>();
        Map<ContentId, TextEffectInfo> readTextEffects = new LinkedHashMap<>();
        Map<ContentId, TransitionEntry> readTransitions = new LinkedHashMap<>();
        Map<String, Armor3dSet> readArmour = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        PlainPack.studioManifests(contentRoot, StudioPackMirror.CONTENT_FILE).forEach((folder, file) -> {
            String origin = folder + "/" + StudioPackMirror.CONTENT_FILE;
            JsonObject content;
            try {
                content = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
                diagnostics.add(Diagnostic.error(origin, "", "Could not be read, so its Studio entries were left out. "
                        + e.getMessage()));
                return;
            }
            read(content, "objects", origin, diagnostics, readObjects, StudioContent::id, StudioContent::object);
            read(content, "vfx", origin, diagnostics, readVfx, StudioContent::id, StudioContent::vfx);
            read(content, "textEffects", origin, diagnostics, readTextEffects, StudioContent::id, StudioContent::textEffect);
            read(content, "transitions", origin, diagnostics, readTransitions, StudioContent::id, StudioContent::transition);
            read(content, "armor", origin, diagnostics, readArmour, StudioContent::name, StudioContent::armour);
        });
        objects = Collections.unmodifiableMap(readObjects);
        vfx = Collections.unmodifiableMap(readVfx);
        textEffects = Collections.unmodifiableMap(readTextEffects);
        transitions = Collections.unmodifiableMap(readTransitions);
        armour = Collections.unmodifiableMap(readArmour);
        return diagnostics;
    }

    /** The Studio's 3D objects. */
    public Map<ContentId, ShaderObjectInfo> objects() {
        return objects;
    }

    /** The Studio's VFX. */
    public Map<ContentId, VfxEntry> vfx() {
        return vfx;
    }

    /** The Studio's Text Effects. */
    public Map<ContentId, TextEffectInfo> textEffects() {
        return textEffects;
    }

    /** The Studio's transitions. */
    public Map<ContentId, TransitionEntry> transitions() {
        return transitions;
    }

    /** The Studio's 3D armour sets. */
    public Map<String, Armor3dSet> armour() {
        return armour;
    }

    /**
     * Reads one kind's entries into {@code into}; {@code key} and {@code make} throw with the reason an entry cannot
     * be used.
     */
    private static <K, T> void read(JsonObject content, String kind, String origin, List<Diagnostic> diagnostics,
                                    Map<K, T> into, Function<String, K> key, BiFunction<K, JsonElement, T> make) {
        JsonElement entries = content.get(kind);
        if (entries == null || !entries.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : entries.getAsJsonObject().entrySet()) {
            try {
                K id = key.apply(entry.getKey());
                into.putIfAbsent(id, make.apply(id, entry.getValue()));
            } catch (RuntimeException e) {
                diagnostics.add(Diagnostic.error(origin, kind + " " + entry.getKey(), e.getMessage() + " Left out."));
            }
        }
    }

    private static ContentId id(String key) {
        return ContentId.parse(key).orElseThrow(() -> new IllegalArgumentException("Not an id like studio:lamp."));
    }

    /** A set of this engine's own content goes by a qualified id, a pushed one by a bare name. */
    private static String name(String key) {
        if (key.isEmpty() || key.indexOf(':') >= 0) {
            throw new IllegalArgumentException("A 3D armour set from Studio goes by a bare name, like knight.");
        }
        return key;
    }

    private static ShaderObjectInfo object(ContentId id, JsonElement raw) {
        ObjectJson json = GSON.fromJson(raw, ObjectJson.class);
        // The same rules as an object written in a content folder: a model with a namespace, a size up to 256.
        if (json.model() == null || !json.model().contains(":")) {
            throw new IllegalArgumentException("An object needs model: the item model that draws it, like rpai:shader3d_0.");
        }
        return new ShaderObjectInfo(id, json.model(), json.size() > 256 ? 1 : json.size(), json.states(), null);
    }

    private static VfxEntry vfx(ContentId id, JsonElement raw) {
        VfxJson json = GSON.fromJson(raw, VfxJson.class);
        // Cleaned as a content-folder recipe is; one with nothing to draw is left out.
        VfxRecipe recipe = VfxRecipe.clean(json.recipe());
        if (!recipe.drawable()) {
            // Among the problems is that nothing in it can be drawn, so it is not said again.
            String problems = String.join("; ", recipe.problems());
            throw new IllegalArgumentException(Character.toUpperCase(problems.charAt(0)) + problems.substring(1) + ".");
        }
        return new VfxEntry(new VfxInfo(id, json.name(), recipe.duration(), VfxInfo.Source.STUDIO, json.preset()), recipe);
    }

    private static TextEffectInfo textEffect(ContentId id, JsonElement raw) {
        TextEffectJson json = GSON.fromJson(raw, TextEffectJson.class);
        // The text is drawn in this colour, which the effect's shader knows it by.
        if (!TransitionTitles.isColor(json.color())) {
            throw new IllegalArgumentException("color must be #rrggbb.");
        }
        return new TextEffectInfo(id, json.name(), json.color(), TextEffectInfo.Source.STUDIO, json.preset());
    }

    private static TransitionEntry transition(ContentId id, JsonElement raw) {
        TransitionJson json = GSON.fromJson(raw, TransitionJson.class);
        // The cover is drawn in these colours; a play could not be built from any other.
        if (!TransitionTitles.isColor(json.inColor()) || !TransitionTitles.isColor(json.outColor())) {
            throw new IllegalArgumentException("inColor and outColor must be #rrggbb.");
        }
        if (json.glyph() == null || json.glyph().isEmpty()) {
            throw new IllegalArgumentException("A transition needs the glyph that covers the screen.");
        }
        return new TransitionEntry(new TransitionInfo(id, json.name(), json.inTicks(), json.holdTicks(), json.outTicks(),
                json.soundIn(), json.soundOut()), json.glyph(), json.inColor(), json.outColor(), json.autoColor());
    }

    private static Armor3dSet armour(String name, JsonElement raw) {
        ArmorJson json = GSON.fromJson(raw, ArmorJson.class);
        // As with a set of this engine's own content, a set with no pieces is left out.
        if (json.pieces() == null || json.pieces().isEmpty()) {
            throw new IllegalArgumentException("The set has no pieces.");
        }
        return new Armor3dSet(name, json.name(), json.pieces(), json.shaderProtocols(), json.modelPrefix());
    }
}
