/*
 * Reads a bundled JSON resource of text-effect presets once, on first use, and serves lookups by
 * key and a full listing. `get` uses double-checked locking on a volatile field, so only the first
 * caller parses and later callers share the same instance. A missing resource throws
 * IllegalStateException and a failed read throws UncheckedIOException. In both cases nothing is
 * cached, so the next call tries again. The private Gson classes mirror the JSON shape and are
 * copied into public `Preset` records in file order.
 */
package ai.resourcepack.engine.core.textfx;

import com.google.gson.Gson;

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

/// The bundled text-effect presets, keyed by their key. Read once from the jar.
public final class TextEffectPresets {

    public record Preset(String key, String name, String group, String blurb,
                         String sample, int[] pad, String glsl) {
    }

    /**
     * Volatile so that a fully built instance stored under the lock is seen by threads that read
     * it without locking.
     */
    private static volatile TextEffectPresets loaded;

    private final Map<String, Preset> byKey;

    private TextEffectPresets(File file) {
        // LinkedHashMap keeps the JSON order for `all()`. A duplicate key replaces the earlier
        // preset but keeps the first one's position.
        Map<String, Preset> read = new LinkedHashMap<>();
        for (PresetJson p : file.presets) {
            read.put(p.key, new Preset(p.key, p.name, p.group, p.blurb, p.sample, p.pad, p.glsl));
        }
        this.byKey = read;
    }

    public static TextEffectPresets get() {
        TextEffectPresets here = loaded;
        if (here == null) {
            synchronized (TextEffectPresets.class) {
                // Re-read under the lock so that two threads that both saw null do not both parse
                // the file.
                here = loaded;
                if (here == null) {
                    try (InputStream in = TextEffectPresets.class
                            .getResourceAsStream("/text-effects/presets.json")) {
                        if (in == null) {
                            throw new IllegalStateException("The jar is missing text-effects/presets.json");
                        }
                        here = new TextEffectPresets(new Gson().fromJson(
                                new String(in.readAllBytes(), StandardCharsets.UTF_8), File.class));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    // Assigned only after construction succeeds, so an exception leaves `loaded`
                    // null.
                    loaded = here;
                }
            }
        }
        return here;
    }

    public Optional<Preset> find(String key) {
        // The query is trimmed and lowercased in Locale.ROOT, so " Ember " looks up "ember".
        // Stored keys are used exactly as the JSON spells them. A null key gives empty rather than
        // throwing.
        return key == null ? Optional.empty()
                : Optional.ofNullable(byKey.get(key.trim().toLowerCase(Locale.ROOT)));
    }

    public List<Preset> all() {
        // A fresh list each call, so callers can change it without touching the map.
        return new ArrayList<>(byKey.values());
    }

    /**
     * Gson target for the top-level object, whose `presets` array holds one PresetJson per preset.
     */
    private static final class File {
        List<PresetJson> presets;
    }

    private static final class PresetJson {
        String key;
        String name;
        String group;
        String blurb;
        String sample;
        int[] pad;
        String glsl;
    }

}
