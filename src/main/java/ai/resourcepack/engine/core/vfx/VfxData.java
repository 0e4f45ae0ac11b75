/*
 * Loads the particle rules from the jar's vfx/vfx.json once per process and serves them by name.
 * The static get() parses the file on first use and caches the result. The private constructor
 * turns each JSON section into a typed map, and later lookups only read those maps. Sprite lookups
 * feed level(), which maps a fade amount onto one of a sprite's discrete fade levels.
 */
package ai.resourcepack.engine.core.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The particle rules, read once from {@code vfx/vfx.json}: sprites, models,
 * palettes, presets and limits.
 */
public final class VfxData {

    /** One sprite from the rules file. */
    public record Sprite(String name, String model, int w, int h, int levels,
                         int frames, boolean age, boolean colour, boolean shade, boolean light) {}

    /** A ready-made effect recipe from the rules file. */
    public record Preset(String key, String name, String blurb, JsonObject recipe) {}

    /** The budgets from the rules file. */
    public record Limits(int duration, int layers, int copies, int keys, int motes, int sounds,
                         int palettes, int live, double reach, double scale) {}

    /**
     * Published only after a complete parse. Being volatile, a thread that sees it non-null also
     * sees every field the constructor set.
     */
    private static volatile VfxData loaded;

    private final Map<String, Sprite> sprites;
    private final Map<String, JsonArray> models;
    private final Map<String, double[][]> palettes;
    private final Map<String, Preset> presets;
    private final Limits limits;

    /**
     * A missing section or field, or a value of the wrong JSON type, makes Gson throw here. The
     * whole load then fails and nothing is cached.
     */
    private VfxData(JsonObject file) {
        Map<String, Sprite> sprites = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : file.getAsJsonObject("sprites").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            // The sprite's name is its key in the sprites object, not a field inside it.
            sprites.put(e.getKey(), new Sprite(e.getKey(), s.get("model").getAsString(),
                    s.get("w").getAsInt(), s.get("h").getAsInt(), s.get("levels").getAsInt(),
                    s.get("frames").getAsInt(), s.get("age").getAsBoolean(), s.get("colour").getAsBoolean(),
                    s.get("shade").getAsBoolean(), s.get("light").getAsBoolean()));
        }
        this.sprites = Map.copyOf(sprites);

        Map<String, JsonArray> models = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : file.getAsJsonObject("models").entrySet()) {
            models.put(e.getKey(), e.getValue().getAsJsonArray());
        }
        this.models = Map.copyOf(models);

        Map<String, double[][]> palettes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : file.getAsJsonObject("palettes").entrySet()) {
            JsonArray stops = e.getValue().getAsJsonArray();
            // Each stop becomes one row, as long as that stop's JSON array, so rows need not share
            // a length.
            double[][] out = new double[stops.size()][];
            for (int i = 0; i < stops.size(); i++) {
                JsonArray stop = stops.get(i).getAsJsonArray();
                out[i] = new double[stop.size()];
                for (int k = 0; k < stop.size(); k++) out[i][k] = stop.get(k).getAsDouble();
            }
            palettes.put(e.getKey(), out);
        }
        this.palettes = palettes;

        Map<String, Preset> presets = new LinkedHashMap<>();
        for (JsonElement el : file.getAsJsonArray("presets")) {
            JsonObject p = el.getAsJsonObject();
            // Presets are keyed by their key field. A later preset with the same key replaces the
            // earlier one's value but keeps the earlier position in iteration order.
            presets.put(p.get("key").getAsString(), new Preset(p.get("key").getAsString(),
                    p.get("name").getAsString(), p.get("blurb").getAsString(),
                    p.getAsJsonObject("recipe")));
        }
        this.presets = presets;

        // All ten budgets must be present. reach and scale are read as doubles and the rest as
        // ints.
        JsonObject l = file.getAsJsonObject("limits");
        this.limits = new Limits(l.get("duration").getAsInt(), l.get("layers").getAsInt(),
                l.get("copies").getAsInt(), l.get("keys").getAsInt(), l.get("motes").getAsInt(),
                l.get("sounds").getAsInt(), l.get("palettes").getAsInt(), l.get("live").getAsInt(),
                l.get("reach").getAsDouble(), l.get("scale").getAsDouble());
    }

    /** Reads the file the first time anyone needs it, then keeps it. */
    public static VfxData get() {
        // Double-checked locking. The local copy means the common path reads the volatile field
        // only once, and the second check inside the lock stops two threads from parsing twice.
        VfxData here = loaded;
        if (here == null) {
            synchronized (VfxData.class) {
                here = loaded;
                if (here == null) {
                    // The leading slash resolves the path from the classpath root rather than from
                    // this class's package.
                    try (InputStream in = VfxData.class.getResourceAsStream("/vfx/vfx.json")) {
                        if (in == null) {
                            throw new IllegalStateException("The jar is missing vfx/vfx.json");
                        }
                        here = new VfxData(JsonParser.parseString(new String(in.readAllBytes(),
                                StandardCharsets.UTF_8)).getAsJsonObject());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // This is reached only if parsing succeeded. After a failure, loaded stays
                    // null and the next get() tries again.
                    loaded = here;
                }
            }
        }
        return here;
    }

    /** One sprite by name, or empty. */
    public Optional<Sprite> sprite(String name) {
        // A null name gives empty instead of reaching the map lookup.
        return Optional.ofNullable(name == null ? null : sprites.get(name));
    }

    /** One sprite by name. Throws when there is no such sprite. */
    Sprite spriteOf(String name) {
        Sprite s = sprites.get(name);
        if (s == null) {
            throw new IllegalArgumentException("No VFX sprite called " + name);
        }
        return s;
    }

    /** The model elements stored under a model name, or {@code null}. */
    JsonArray model(String model) {
        // Unlike spriteOf, an unknown model name returns null rather than throwing, so callers
        // must check.
        return models.get(model);
    }

    /** Whether a name is one of the preset palettes. */
    boolean isPresetPalette(String name) {
        return name != null && palettes.containsKey(name);
    }

    /** One of the preset palettes' stops. Falls back to sun for an unknown name. */
    double[][] presetStops(String name) {
        // An unknown or null name gets the sun palette's stops instead.
        double[][] stops = palettes.get(name);
        return stops != null
                ? stops
                : palettes.get("sun");
    }

    public List<Preset> presets() {
        // A fresh list in file order on every call, so callers can change it without touching the
        // stored presets.
        return new ArrayList<>(presets.values());
    }

    public Optional<Preset> preset(String key) {
        // The request is trimmed and lower-cased, then matched exactly against the stored keys.
        return key == null ? Optional.empty() : Optional.ofNullable(presets.get(key.trim().toLowerCase(Locale.ROOT)));
    }

    public Limits limits() {
        return limits;
    }

    /** The fade level a sprite is drawn at for {@code fade}, clamped to its levels. */
    int level(String sprite, double fade) {
        int levels = spriteOf(sprite).levels();
        // The result is floor(fade × levels), clamped to 0..levels−1. With 4 levels, fade 0.6
        // gives floor(2.4) = 2, fade 1.0 gives 4 and is clamped to 3, and a negative fade gives 0.
        return (int) Math.max(0, Math.min(levels - 1, Math.floor(fade * levels)));
    }
}
