package ai.resourcepack.engine.core.emote;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The skins pinned for puppets, by key, until the server stops. A pinned skin is baked into the pack's
 * puppet parts on the next build ({@link EmoteStore}).
 */
public final class SkinCache {

    /** A skin's PNG and whether its arms are slim. */
    record Skin(byte[] png, boolean slim) {
    }

    private final Map<String, Skin> pinned = new ConcurrentHashMap<>();

    /** Pins a skin under the key of {@code name}; null when the bytes are no 64 by 64 PNG skin. */
    public String pin(String name, byte[] png, boolean slim) {
        if (name == null || name.isBlank() || !skin(png)) return null;
        String key = key(name);
        pinned.put(key, new Skin(png.clone(), slim));
        return key;
    }

    /** The key a player's skin is pinned under: their id's. */
    public static String keyOf(UUID player) {
        return key(player.toString());
    }

    /** The skins pinned so far. */
    Map<String, Skin> pinned() {
        return Map.copyOf(pinned);
    }

    /** A name as a key that pack paths can hold: lowercase, with _ for anything else than a-z, 0-9, _, - and dots. */
    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** Whether the bytes are a PNG whose header says 64 by 64. */
    private static boolean skin(byte[] png) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        if (png == null || png.length < 24) return false;
        for (int i = 0; i < signature.length; i++) if (png[i] != signature[i]) return false;
        return number(png, 16) == 64 && number(png, 20) == 64;
    }

    private static int number(byte[] bytes, int at) {
        return (bytes[at] & 0xff) << 24 | (bytes[at + 1] & 0xff) << 16 | (bytes[at + 2] & 0xff) << 8 | bytes[at + 3] & 0xff;
    }
}
