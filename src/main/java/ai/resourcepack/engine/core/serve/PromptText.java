/*
 * Converts styled markup into legacy § text in two passes. toLegacy scans the input once and turns
 * each visible character, literal tag or placeholder token into a Styled piece that records the
 * colour and decorations in force at that point. A stack of Frame records keeps the style to
 * restore when a tag closes. Gradient and rainbow frames also remember the index of their first
 * piece, and when they are popped by a close, a reset or the end of the text, paint recolours that
 * range. write then turns the piece list into codes, emitting them only where the style changes.
 */
package ai.resourcepack.engine.core.serve;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a MiniMessage subset, mixed with legacy {@code &}/{@code §} codes, into vanilla legacy text.
 * Colour ({@code <red>}, {@code <#RRGGBB>}, {@code <color:..>}, {@code &#RRGGBB}, {@code &x&R&R&G&G&B&B}),
 * the decorations and their negations, {@code <reset>}, {@code <rainbow>} and {@code <gradient:..>} are
 * honoured; tags left unclosed cover the rest of the text.
 *
 * <p>An unknown tag is kept literally. {@code {key}}, {@code %key%} and {@code :key:} tokens are kept
 * whole and styled as a single piece.
 */
public final class PromptText {

    private PromptText() {
    }

    /**
     * Group 1 is the optional slash of a close, group 2 the name (which may carry a leading ! or
     * #), and group 3 zero or more colon-prefixed arguments that contain no angle brackets or
     * colons.
     */
    private static final Pattern TAG =
            Pattern.compile("<(/?)([!a-zA-Z0-9_#]+)((?::[^<>:]*)*)>");
    /**
     * Matches {key}, %key% or a lowercase :key: or :ns:key: form, so a placeholder is never split
     * into single characters.
     */
    private static final Pattern TOKEN =
            Pattern.compile("\\{[A-Za-z0-9_.:-]+}|%[A-Za-z0-9_.:-]+%|:[a-z0-9_.-]+(?::[a-z0-9_./-]+)?:");

    /**
     * Each hex value equals the palette entry in CODE_HEX, so colourCode writes a named colour
     * back as its single-character code; grey and dark_grey are aliases.
     */
    private static final Map<String, String> NAMED = Map.ofEntries(
            Map.entry("black", "000000"), Map.entry("dark_blue", "0000AA"),
            Map.entry("dark_green", "00AA00"), Map.entry("dark_aqua", "00AAAA"),
            Map.entry("dark_red", "AA0000"), Map.entry("dark_purple", "AA00AA"),
            Map.entry("gold", "FFAA00"), Map.entry("gray", "AAAAAA"),
            Map.entry("grey", "AAAAAA"), Map.entry("dark_gray", "555555"),
            Map.entry("dark_grey", "555555"), Map.entry("blue", "5555FF"),
            Map.entry("green", "55FF55"), Map.entry("aqua", "55FFFF"),
            Map.entry("red", "FF5555"), Map.entry("light_purple", "FF55FF"),
            Map.entry("yellow", "FFFF55"), Map.entry("white", "FFFFFF"));

    private static final String CODES = "0123456789abcdef";
    /**
     * Index k pairs with CODES.charAt(k), so &c and <red> both resolve to FF5555.
     */
    private static final String[] CODE_HEX = {
            "000000", "0000AA", "00AA00", "00AAAA", "AA0000", "AA00AA", "FFAA00", "AAAAAA",
            "555555", "5555FF", "55FF55", "55FFFF", "FF5555", "FF55FF", "FFFF55", "FFFFFF"};

    /**
     * Each constant carries the legacy format letter written after § when the decoration is
     * switched on.
     */
    enum Deco {
        BOLD('l'), ITALIC('o'), UNDERLINED('n'), STRIKETHROUGH('m'), OBFUSCATED('k');

        final char code;

        Deco(char code) {
            this.code = code;
        }
    }

    /**
     * Short aliases map to the same decoration, so <b> and <bold> are interchangeable and either
     * closes the other only if the names match exactly.
     */
    private static final Map<String, Deco> DECOS = Map.ofEntries(
            Map.entry("bold", Deco.BOLD), Map.entry("b", Deco.BOLD),
            Map.entry("italic", Deco.ITALIC), Map.entry("i", Deco.ITALIC), Map.entry("em", Deco.ITALIC),
            Map.entry("underlined", Deco.UNDERLINED), Map.entry("u", Deco.UNDERLINED),
            Map.entry("strikethrough", Deco.STRIKETHROUGH), Map.entry("st", Deco.STRIKETHROUGH),
            Map.entry("obfuscated", Deco.OBFUSCATED), Map.entry("obf", Deco.OBFUSCATED));

    /** One open tag: how to undo it, and where its text begins (for gradients and rainbow). */
    private record Frame(String name, String colour, Set<Deco> decos, boolean gradient,
                         List<String> stops, int start) {
    }

    /** A rendered piece of text and the style holding while it is drawn. */
    private record Styled(String text, String colour, Set<Deco> decos, boolean reset) {
    }

    /** The {@code text} rendered as legacy chat, or the empty string for null or empty text. */
    public static String toLegacy(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        List<Styled> out = new ArrayList<>();
        Deque<Frame> open = new ArrayDeque<>();
        // Null means the default colour, which write renders as §r.
        String colour = null;
        Set<Deco> decos = EnumSet.noneOf(Deco.class);
        // Set after a reset or negation so the next piece written re-emits its full style even if
        // it looks unchanged.
        boolean reset = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A backslash before < emits a bare < piece and drops the backslash, so \<red> renders
            // as the literal text <red>.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '<') {
                out.add(new Styled("<", colour, copy(decos), reset));
                reset = false;
                i += 2;
                continue;
            }
            if ((c == '&' || c == '§') && i + 1 < text.length()) {
                // &x&R&R&G&G&B&B first, then &#RRGGBB, then single-character codes
                String spelled = sectionHex(text, i);
                if (spelled != null) {
                    colour = spelled;
                    decos = EnumSet.noneOf(Deco.class);
                    // Skips the seven mark/character pairs that make up the x-form colour.
                    i += 14;
                    continue;
                }
                if (text.charAt(i + 1) == '#' && i + 8 <= text.length()
                        && isHex(text.substring(i + 2, i + 8))) {
                    colour = text.substring(i + 2, i + 8).toUpperCase(Locale.ROOT);
                    decos = EnumSet.noneOf(Deco.class);
                    i += 8;
                    continue;
                }
                // Codes are case-insensitive. A code that is neither colour, decoration nor r
                // falls through, and its & or § is then output as an ordinary character.
                char code = Character.toLowerCase(text.charAt(i + 1));
                int index = CODES.indexOf(code);
                Deco deco = decoOf(code);
                if (index >= 0 || deco != null || code == 'r') {
                    if (index >= 0) {
                        // As in vanilla chat, a colour code clears active decorations, but it
                        // leaves open tags on the stack, so a later close still restores the
                        // colour saved in its frame.
                        colour = CODE_HEX[index];
                        decos = EnumSet.noneOf(Deco.class);
                    } else if (deco != null) {
                        decos = copy(decos);
                        decos.add(deco);
                    } else {
                        // &r also closes every open tag and finishes pending gradients before
                        // clearing the style.
                        closeAll(open, out);
                        colour = null;
                        decos = EnumSet.noneOf(Deco.class);
                        reset = true;
                    }
                    i += 2;
                    continue;
                }
            }
            if (c == '<') {
                Matcher tag = TAG.matcher(text);
                tag.region(i, text.length());
                if (tag.lookingAt()) {
                    boolean closing = !tag.group(1).isEmpty();
                    String name = tag.group(2).toLowerCase(Locale.ROOT);
                    String[] args = tag.group(3).isEmpty()
                            ? new String[0] : tag.group(3).substring(1).split(":", -1);
                    boolean consumed = true;
                    if (closing) {
                        if (known(name)) {
                            // a close matching nothing open is dropped without effect
                            Frame match = null;
                            // ArrayDeque iterates from the most recent push, so the innermost open
                            // frame with a matching name is chosen.
                            for (Frame frame : open) {
                                if (sameTag(frame.name(), name)) {
                                    match = frame;
                                    break;
                                }
                            }
                            if (match != null) {
                                Frame popped;
                                // Frames opened inside the matched one close with it. For
                                // <b><red>x</b>, popping <red> and then <b> restores the style
                                // from before <b>.
                                do {
                                    popped = open.pop();
                                    finish(popped, out);
                                } while (popped != match);
                                // restore the style from before the matched tag opened
                                colour = match.colour();
                                decos = match.decos();
                            }
                        } else {
                            consumed = false;
                        }
                    } else if (colourOf(name, args) != null) {
                        // The frame keeps the current decos set by reference. That works because
                        // every later change to decos copies it first or replaces it.
                        open.push(new Frame(name, colour, decos, false, null, 0));
                        colour = colourOf(name, args);
                    } else if (DECOS.containsKey(name)) {
                        open.push(new Frame(name, colour, decos, false, null, 0));
                        decos = copy(decos);
                        decos.add(DECOS.get(name));
                    } else if (name.startsWith("!") && DECOS.containsKey(name.substring(1))) {
                        open.push(new Frame(name, colour, decos, false, null, 0));
                        decos = copy(decos);
                        decos.remove(DECOS.get(name.substring(1)));
                        // Removing a decoration needs the style to be rewritten from scratch in
                        // legacy text, so the next piece is marked for a full re-emit.
                        reset = true;
                    } else if (name.equals("rainbow")) {
                        // A rainbow sets no colour now; its pieces keep the current colour until
                        // finish repaints them.
                        open.push(new Frame(name, colour, decos, true, null, out.size()));
                    } else if (name.equals("gradient") && gradientStops(args).size() >= 2) {
                        open.push(new Frame(name, colour, decos, true,
                                gradientStops(args), out.size()));
                    } else if (name.equals("reset")) {
                        closeAll(open, out);
                        colour = null;
                        decos = EnumSet.noneOf(Deco.class);
                        reset = true;
                    } else {
                        consumed = false;
                    }
                    if (consumed) {
                        i = tag.end();
                        continue;
                    }
                    // an unrecognised tag is kept as literal text
                    out.add(new Styled(tag.group(), colour, copy(decos), reset));
                    reset = false;
                    i = tag.end();
                    continue;
                }
            }
            // A placeholder becomes a single piece, so a gradient over it gives it just one
            // colour.
            if (c == '{' || c == '%' || c == ':') {
                Matcher token = TOKEN.matcher(text);
                token.region(i, text.length());
                if (token.lookingAt()) {
                    out.add(new Styled(token.group(), colour, copy(decos), reset));
                    reset = false;
                    i = token.end();
                    continue;
                }
            }
            // Reading by code point keeps a surrogate pair in one piece, so a gradient never
            // splits it.
            int cp = text.codePointAt(i);
            out.add(new Styled(new String(Character.toChars(cp)), colour, copy(decos), reset));
            reset = false;
            i += Character.charCount(cp);
        }
        // Tags still open at the end run to the end of the text, and gradients are painted over
        // everything after their start.
        closeAll(open, out);
        return write(out);
    }

    /** Whether a closing tag of this name is one this renderer understands. */
    private static boolean known(String name) {
        if (name.startsWith("!")) {
            return DECOS.containsKey(name.substring(1));
        }
        return name.equals("gradient") || name.equals("rainbow") || NAMED.containsKey(name)
                || DECOS.containsKey(name) || name.equals("color") || name.equals("colour")
                || name.equals("c") || (name.startsWith("#") && name.length() == 7);
    }

    /**
     * Tag names compare in lowercase, since both the opened and the closing name were lowercased
     * on parsing.
     */
    private static boolean sameTag(String opened, String closing) {
        if (opened.equals(closing)) {
            return true;
        }
        // </color>, </colour> and </c> close any colour tag; anything else closes only its own name
        boolean colourClose = closing.equals("color") || closing.equals("colour")
                || closing.equals("c");
        return colourClose && (opened.startsWith("#") || NAMED.containsKey(opened)
                || opened.equals("color") || opened.equals("colour") || opened.equals("c"));
    }

    private static void finish(Frame frame, List<Styled> out) {
        // Only gradient and rainbow frames need work on close, because colour and decoration
        // frames only restore style through the caller.
        if (frame.gradient()) {
            paint(out, frame.start(), out.size(), frame.stops());
        }
    }

    private static void closeAll(Deque<Frame> open, List<Styled> out) {
        while (!open.isEmpty()) {
            finish(open.pop(), out);
        }
    }

    private static Set<Deco> copy(Set<Deco> decos) {
        // The empty case builds a fresh set because EnumSet.copyOf on a general collection cannot
        // infer the enum type from an empty one.
        return decos.isEmpty() ? EnumSet.noneOf(Deco.class) : EnumSet.copyOf(decos);
    }

    /** Repaint the spanned characters along the gradient (or a rainbow, given no stops). */
    private static void paint(List<Styled> out, int from, int to, List<String> stops) {
        // Pieces are spread evenly from t=0 to t=1, so three pieces get t of 0, 0.5 and 1. An
        // outer gradient closed after an inner one repaints the inner span, so the outer colours
        // win, and colour tags inside the span are overwritten.
        int length = to - from;
        if (length <= 0) {
            return;
        }
        for (int k = 0; k < length; k++) {
            double t = length == 1 ? 0.0 : (double) k / (length - 1);
            String hex = stops == null ? rainbow(t) : along(stops, t);
            Styled s = out.get(from + k);
            out.set(from + k, new Styled(s.text(), hex, s.decos(), s.reset()));
        }
    }

    private static String along(List<String> stops, double t) {
        double scaled = t * (stops.size() - 1);
        // The clamp makes t=1 use the last pair with f=1 and not index past the list. For stops
        // FF0000 and 0000FF at t=0.5, a=0 and f=0.5, which gives 800080.
        int a = Math.min((int) Math.floor(scaled), stops.size() - 2);
        double f = scaled - a;
        int x = Integer.parseInt(stops.get(a), 16);
        int y = Integer.parseInt(stops.get(a + 1), 16);
        int r = (int) Math.round(((x >> 16) & 0xFF) + (((y >> 16) & 0xFF) - ((x >> 16) & 0xFF)) * f);
        int g = (int) Math.round(((x >> 8) & 0xFF) + (((y >> 8) & 0xFF) - ((x >> 8) & 0xFF)) * f);
        int b = (int) Math.round((x & 0xFF) + ((y & 0xFF) - (x & 0xFF)) * f);
        return String.format(Locale.ROOT, "%02X%02X%02X", r, g, b);
    }

    private static String rainbow(double t) {
        // Hue t=0 and t=1 are both red. The mask drops the alpha byte that HSBtoRGB sets, and the
        // format pads to six digits.
        int rgb = Color.HSBtoRGB((float) t, 1f, 1f) & 0xFFFFFF;
        return String.format(Locale.ROOT, "%06X", rgb);
    }

    /** The hex colours named in a {@code <gradient:red:aqua>} list, skipping unusable ones. */
    private static List<String> gradientStops(String[] args) {
        List<String> stops = new ArrayList<>();
        for (String arg : args) {
            // Stops take the same forms as colour tags, either names or #RRGGBB, with no nested
            // color: form.
            String hex = colourOf(arg.toLowerCase(Locale.ROOT), new String[0]);
            if (hex != null) {
                stops.add(hex);
            }
        }
        return stops;
    }

    /** The hex a colour tag named, or null when it names no colour. */
    private static String colourOf(String name, String[] args) {
        // Unlike known, this checks the digits, so <#zzzzzz> opens nothing and stays literal.
        if (name.startsWith("#") && name.length() == 7 && isHex(name.substring(1))) {
            return name.substring(1).toUpperCase(Locale.ROOT);
        }
        if (NAMED.containsKey(name)) {
            return NAMED.get(name);
        }
        // Only the first argument is read, so <color:red:blue> is red.
        if ((name.equals("color") || name.equals("colour") || name.equals("c")) && args.length > 0) {
            return colourOf(args[0].toLowerCase(Locale.ROOT), new String[0]);
        }
        return null;
    }

    private static Deco decoOf(char code) {
        for (Deco deco : Deco.values()) {
            if (deco.code == code) {
                return deco;
            }
        }
        return null;
    }

    /** {@code &x&R&R&G&G&B&B} or {@code §x§R§R§G§G§B§B}, or null. */
    private static String sectionHex(String text, int i) {
        // Requires x followed by six pairs, each a & or § mark and then a hex digit. The marks may
        // mix both signs.
        if (i + 14 <= text.length() && Character.toLowerCase(text.charAt(i + 1)) == 'x') {
            StringBuilder hex = new StringBuilder(6);
            for (int k = 0; k < 6; k++) {
                char mark = text.charAt(i + 2 + k * 2);
                char digit = text.charAt(i + 3 + k * 2);
                if ((mark != '&' && mark != '§') || Character.digit(digit, 16) < 0) {
                    return null;
                }
                hex.append(digit);
            }
            return hex.toString().toUpperCase(Locale.ROOT);
        }
        return null;
    }

    private static boolean isHex(String s) {
        if (s.length() != 6) {
            return false;
        }
        for (int k = 0; k < 6; k++) {
            if (Character.digit(s.charAt(k), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Serialise the styled characters, emitting codes only where the style changes. */
    private static String write(List<Styled> out) {
        StringBuilder sb = new StringBuilder();
        // Starts from the default style, so a leading piece with no colour and no decorations
        // emits nothing.
        String colour = null;
        Set<Deco> decos = EnumSet.noneOf(Deco.class);
        for (Styled s : out) {
            boolean colourChanged = !Objects.equals(colour, s.colour());
            // Legacy text has no code to turn off one decoration, so losing any means writing the
            // colour again, then every decoration still held. For <b>a</b>b this gives §la§rb.
            boolean lostDeco = !s.decos().containsAll(decos);
            if (colourChanged || lostDeco || s.reset()) {
                sb.append(colourCode(s.colour()));
                for (Deco deco : s.decos()) {
                    sb.append('§').append(deco.code);
                }
            } else if (!decos.containsAll(s.decos())) {
                for (Deco deco : s.decos()) {
                    if (!decos.contains(deco)) {
                        sb.append('§').append(deco.code);
                    }
                }
            }
            colour = s.colour();
            decos = s.decos();
            sb.append(s.text());
        }
        return sb.toString();
    }

    private static String colourCode(String hex) {
        // A null colour resets to the default. A palette match gives one code, for example FF5555
        // gives §c, and any other value uses the x form, so 123456 becomes §x§1§2§3§4§5§6.
        if (hex == null) {
            return "§r";
        }
        for (int k = 0; k < CODE_HEX.length; k++) {
            if (CODE_HEX[k].equals(hex)) {
                return "§" + CODES.charAt(k);
            }
        }
        StringBuilder out = new StringBuilder("§x");
        for (char c : hex.toLowerCase(Locale.ROOT).toCharArray()) {
            out.append('§').append(c);
        }
        return out.toString();
    }
}
