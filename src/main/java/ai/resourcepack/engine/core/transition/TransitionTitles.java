package ai.resourcepack.engine.core.transition;

import java.util.Locale;
import java.util.regex.Pattern;

/// Builds the titles a transition shows: a legacy hex colour code followed by
/// its glyph.
public final class TransitionTitles {

    /**
     * matches() requires the whole string, so it must be exactly '#' and six hex digits.
     */
    private static final Pattern HEX =
            Pattern.compile("#[0-9a-fA-F]{6}");

    private TransitionTitles() {
    }

    /// Whether [color] is written as `#rrggbb`.
    public static boolean isColor(String color) {
        return color != null && HEX.matcher(color).matches();
    }

    /// [color] as the legacy `§x§r§r§g§g§b§b` code.
    public static String legacyHex(String color) {
        if (!isColor(color)) {
            throw new IllegalArgumentException("Not a #rrggbb colour: " + color);
        }
        // The capacity 14 is "§x" plus six "§" and digit pairs: 2 + 12.
        StringBuilder out = new StringBuilder(14).append('§').append('x');
        for (char c : color.substring(1).toLowerCase(Locale.ROOT).toCharArray()) {
            out.append('§').append(c);
        }
        return out.toString();
    }

    /// The title text: one colour, one glyph.
    public static String title(String color, String glyph) {
        // An invalid colour throws IllegalArgumentException; this is also reached from the Play
        // constructor.
        return legacyHex(color) + glyph;
    }

    /// A bare sound name gets the `minecraft:` namespace.
    public static String soundKey(String sound) {
        // Any colon counts as a namespace. For example, "ui.button.click" becomes
        // "minecraft:ui.button.click".
        return sound.indexOf(':') >= 0 ? sound : "minecraft:" + sound;
    }

}
