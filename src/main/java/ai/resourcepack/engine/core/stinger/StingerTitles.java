/*
 * Builds title text from a #rrggbb colour and a glyph using the legacy section-sign hex format,
 * and gives sound names a default namespace.
 */
package ai.resourcepack.engine.core.stinger;

import java.util.Locale;
import java.util.regex.Pattern;

public final class StingerTitles {
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    private StingerTitles() {
    }

    public static boolean isColor(String color) {
        return color != null && HEX.matcher(color).matches();
    }

    public static String legacyHex(String color) {
        if (!isColor(color)) {
            throw new IllegalArgumentException("Not a #rrggbb colour: " + color);
        }
        // "#FF8800" becomes "§x§f§f§8§8§0§0": the x marker, then a section sign before each
        // lowercased hex digit, fourteen characters in all.
        StringBuilder out = new StringBuilder(14).append('§').append('x');
        for (char c : color.substring(1).toLowerCase(Locale.ROOT).toCharArray()) {
            out.append('§').append(c);
        }
        return out.toString();
    }

    public static String title(String color, String glyph) {
        return legacyHex(color) + glyph;
    }

    public static String soundKey(String sound) {
        // "ui.whoosh" becomes "minecraft:ui.whoosh"; a key that already contains a colon is kept
        // as it is.
        return sound.indexOf(':') >= 0 ? sound : "minecraft:" + sound;
    }
}
