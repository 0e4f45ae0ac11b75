package ai.resourcepack.engine.core.dialog;

import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Icon markers inside dialog JSON: a run of {@code minecraft:dialog_space} glyphs
 * whose insertion names the room it takes and the icon's key. Each known marker is
 * rewritten to the icon's glyph followed by the spaces that fill the rest of the
 * room.
 */
public final class DialogIcons {

    private DialogIcons() {}

    /** The insertion prefix that marks an icon placeholder. */
    public static final String INSERTION = "rp:icon:";

    /** First glyph of the positive spaces in the dialog_space font. */
    static final int SPACE = 0xE000;
    /** First glyph of the negative spaces in the dialog_space font. */
    static final int BACK = 0xE010;
    /**
     * Glyph SPACE+b advances 2^b, for b from 0 to 8 (1 to 256). The marker pattern accepts exactly
     * these nine glyphs.
     */
    static final int STEPS = 9;

    /** An icon's glyph and its advance width. */
    public record Icon(String character, int advance) {}

    /** Quick reject for text that carries no icon marker. */
    public static boolean any(String json) {
        // This only matches the compact form with no space after the colon, which is the only form
        // MARKER matches.
        return json != null && json.contains("\"insertion\":\"" + INSERTION);
    }

    /**
     * The same string with every recognised marker rewritten to the compound it
     * draws as, padded to the marker's room. Unknown markers pass through
     * untouched.
     */
    public static String fill(String json, Function<String, Optional<Icon>> resolve) {
        if (!any(json)) return json;
        Matcher matched = MARKER.matcher(json);
        StringBuilder out = null;
        int copied = 0;
        while (matched.find()) {
            // Group 2 is the key: 1 to 128 characters with no quote or backslash.
            Optional<Icon> icon = resolve.apply(matched.group(2));
            // An unknown marker is not copied here. It stays before copied and goes out with the
            // next copy unchanged.
            if (icon.isEmpty()) continue;
            // Built lazily, so text with no resolved marker comes back as the same instance.
            if (out == null) out = new StringBuilder(json.length() + 64);
            out.append(json, copied, matched.start())
                    .append(component(icon.get(), Integer.parseInt(matched.group(1))));
            copied = matched.end();
        }
        return out == null ? json : out.append(json, copied, json.length()).toString();
    }

    /** One marker: the glyph, then the rest of the room in spaces. */
    static String component(Icon icon, int advances) {
        StringBuilder out = new StringBuilder(64)
                .append("{\"text\":\"").append(escape(icon.character()))
                .append("\",\"font\":\"minecraft:default\",\"color\":\"white\",\"shadow_color\":0");
        int pad = advances - icon.advance();
        // Pad is negative when the icon is wider than its room. It is then drawn back with BACK
        // glyphs. A pad of 0 adds no extra.
        if (pad != 0) {
            out.append(",\"extra\":[{\"text\":\"").append(spaces(pad))
                    .append("\",\"font\":\"minecraft:dialog_space\"}]");
        }
        return out.append('}').toString();
    }

    /**
     * The signed advance as space glyphs: each glyph is one power of two of the
     * width, positive advances stacking on SPACE and negative ones on BACK.
     */
    static String spaces(int advance) {
        int remaining = Math.abs(advance);
        int range = advance < 0 ? BACK : SPACE;
        StringBuilder out = new StringBuilder();
        // Widths above 511 repeat the 256 glyph. For example, 300 gives 256+32+8+4 and -5 gives
        // BACK+2, BACK+0.
        for (int bit = STEPS - 1; bit >= 0; bit--) {
            for (int step = 1 << bit; remaining >= step; remaining -= step) {
                out.append((char) (range + bit));
            }
        }
        return out.toString();
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The glyph is spliced into JSON text, so quotes, backslashes and control characters
            // are escaped.
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * A marker component: space glyphs, then an insertion holding the room in
     * digits, a colon and the icon's key.
     */
    static final Pattern MARKER = Pattern.compile("\\{\"text\":\"(?:[\\uE000-\\uE008]|\\\\u[eE]00[0-8])+\",\"font\":\"minecraft:dialog_space\",\"insertion\":\""
            + INSERTION + "(\\d{1,3}):([^\"\\\\]{1,128})\"\\}");
}
