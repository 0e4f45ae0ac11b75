/*
 * Turns a written tag definition into a small pixel-art badge. `parse` reads keys from a
 * `DefinitionNode`, adds plain-language warnings or an error to the caller's diagnostics list, and
 * builds a `Spec` that falls back to defaults. `render` and `strip` paint a `Spec` through `kit`,
 * which works in passes on a `Canvas`: fill, border, rim, lip, icon, outline, shadow, text, then
 * animation. Every pass tags each pixel with a role that later passes test before drawing over it.
 * The typeface and icons are read from bundled text resources on first use and cached in volatile
 * fields, and `png` encodes a finished drawing.
 */
package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.core.pack.Images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Rank tags: little badges such as OWNER, STAFF or VIP, drawn one pixel at a
 * time.
 *
 * <p>A tag is a fill, an edge, a string of block capitals, and an icon if it
 * wants one. Everything else is a style over that. Shapes change the ends
 * (rect, round, pill, chamfer, arrow, ribbon, slant). Faces change how the
 * fill reads (flat, gloss, panel, stripes, dither, sparkle). Effects lift the
 * text (shadow, drop, outline). Animations (glint, rainbow, twinkle, pulse)
 * are drawn as a strip of frames. The icon comes from a small bundled set, or
 * is left off.</p>
 */
public final class RankTags {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private RankTags() {
    }

    /**
     * `normalizeText` cuts text to this many characters, and `parse` warns when the trimmed raw
     * text is longer.
     */
    public static final int MAX_TEXT = 24;

    /**
     * `choice` accepts only these exact lowercase strings; `inside` and `shapeEnds` switch on
     * them, and "rect" falls through to their default of a full rectangle with no taper.
     */
    public static final List<String> SHAPES = List.of("rect", "round", "pill", "chamfer", "arrow", "ribbon", "slant");
    public static final List<String> FACES =
            List.of("flat", "gloss", "panel", "stripes", "dither", "sparkle");
    /**
     * `kit` treats both "outline" and "outline+shadow" as outlined, which adds one row above and
     * below the text and one column on each side of it.
     */
    public static final List<String> EFFECTS = List.of("none", "shadow", "drop", "outline", "outline+shadow");
    public static final List<String> ANIMATIONS = List.of("none", "glint", "rainbow", "twinkle", "pulse");
    /**
     * Read only when the icon name is valid; "cell" is the fallback in both `parse` and `kit`.
     */
    public static final List<String> ICON_STYLES = List.of("cell", "inline", "tile");

    /**
     * Everything a rank tag can be, with defaults a writer can leave out.
     */
    public record Spec(
            String text,
            String shape,
            String face,
            int fill,
            Integer fill2,
            Integer fill3,
            Integer border,
            boolean noBorder,
            Integer rim,
            boolean lip,
            int ink,
            Integer ink2,
            Integer accent,
            String effect,
            Integer effectColor,
            String icon,
            String iconStyle,
            Integer iconFill,
            Integer pad,
            String animation,
            int scale,
            int offset) {

        /**
         * Shape round, face flat, shadow effect, scale 1, offset 0 and no animation. A null pad
         * makes `kit` use 2. `parse` builds its own border from the definition, so a parsed spec
         * with no border key gets `kit`'s derived border instead of the one here.
         */
        public static Spec defaults(String text) {
            return new Spec(text, "round", "flat", 0xD9413B, null, null, 0x7C1717, false, null, false,
                    0xFFFFFF, null, null, "shadow", 0xA82A26, null, null, null, null, "none", 1, 0);
        }

        /** Whether this tag moves at all (pulse with no border to flex does not). */
        public boolean animated() {
            // With animation "none", or "pulse" and no border, `frames()` returns 1, so `strip`
            // renders a single frame.
            return !animation.equals("none") && !(animation.equals("pulse") && noBorder);
        }

        /** Frames an animated tag's strip is stepped over, ten a second. */
        public int frames() {
            // 16 frames at `FPS` 10 make one loop of 1.6 seconds.
            return animated() ? FRAMES : 1;
        }
    }

    /**
     * A finished tag: the art for one frame (or, with {@link #strip(Spec)}, one
     * tall strip of them). Pixels are ARGB; cells the tag does not cover are
     * transparent.
     */
    public record Drawn(int width, int height, int ascent, int[] argb) {

        /** Whether the drawing fits the 256-pixel cap. */
        public boolean fits() {
            // Each side is checked on its own. A strip is `frames()` times as tall, so a tag 20
            // pixels high at 16 frames is 320 tall and does not fit.
            return width <= MAX_EDGE && height <= MAX_EDGE;
        }

        public int at(int x, int y) {
            // Row-major indexing: pixel (x,y) sits at y*width+x, with no bounds check beyond the
            // array's own.
            return argb[y * width + x];
        }
    }

    /**
     * Colour names an AI writer reaches for, without needing a # it can be sure
     * of. Deliberately short: anything else is asked for in hex, which the
     * diagnostic can point at.
     */
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        // Keys are lowercase with underscores, because `colour(String)` lowercases its input and
        // turns spaces into underscores before the lookup.
        for (String[] c : new String[][]{
                {"black", "000000"}, {"dark_blue", "0000aa"}, {"dark_green", "00aa00"},
                {"dark_aqua", "00aaaa"}, {"dark_red", "aa0000"}, {"dark_purple", "aa00aa"},
                {"gold", "ffaa00"}, {"gray", "aaaaaa"}, {"dark_gray", "555555"},
                {"blue", "5555ff"}, {"green", "55ff55"}, {"aqua", "55ffff"},
                {"red", "ff5555"}, {"light_purple", "ff55ff"}, {"yellow", "ffff55"},
                {"white", "ffffff"},
        }) {
            NAMED.put(c[0], Integer.parseInt(c[1], 16));
        }
    }

    /**
     * Used by glint and twinkle as the colour to blend toward, and by rainbow as the ink it swaps
     * out.
     */
    private static final int WHITE = 0xFFFFFF;
    /**
     * Marks a clear cell. Every parsed colour is a non-negative 24-bit value, so -1 never collides
     * with one, and `render` turns it into fully transparent 0.
     */
    private static final int T = -1;

    private static int channel(double v) {
        // Rounds, then clamps to 0..255, so a result out of range cannot spill into the
        // neighbouring channel once it is shifted into place.
        long n = Math.round(v);
        return (int) Math.max(0, Math.min(255, n));
    }

    /**
     * Darken a colour (k below 1) by scaling it, or brighten it (k above 1) by
     * moving each channel toward white.
     */
    static int shade(int c, double k) {
        // Walks red, green and blue from bit 16 down, shifting each new channel in, so any alpha
        // bits in c are dropped. Example: with k 0.6, a channel of 200 becomes 120; with k 1.4 it
        // becomes 200+55*0.4=222.
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double v = (c >> shift) & 0xFF;
            int chan;
            if (k <= 1) {
                chan = channel(v * k);
            } else {
                chan = channel(v + (255 - v) * (k - 1));
            }
            out = (out << 8) | chan;
        }
        return out;
    }

    /** Blend colour a toward colour b by t. */
    static int mix(int a, int b, double t) {
        // t of 0 gives a, and t of 1 gives b; halfway from 0 to 255 is 127.5, which rounds to 128.
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double v = (a >> shift) & 0xFF;
            double w = (b >> shift) & 0xFF;
            out = (out << 8) | channel(v + (w - v) * t);
        }
        return out;
    }

    /**
     * Returns hue, saturation and lightness, each in 0..1. A grey, where max equals min, gets hue
     * and saturation 0.
     */
    private static double[] hsl(int c) {
        double r = ((c >> 16) & 0xFF) / 255.0;
        double g = ((c >> 8) & 0xFF) / 255.0;
        double b = (c & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        if (max == min) {
            return new double[]{0, 0, l};
        }
        double d = max - min;
        double s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
        double h;
        if (max == r) {
            // Adding 6 when green is below blue keeps the red-sector hue non-negative before the
            // division by 6.
            h = (g - b) / d + (g < b ? 6 : 0);
        } else if (max == g) {
            h = (b - r) / d + 2;
        } else {
            h = (r - g) / d + 4;
        }
        return new double[]{h / 6, s, l};
    }

    /**
     * The offsets 0, 8 and 4 yield red, green and blue in that order, each shifted into out,
     * through the closed-form HSL-to-RGB curve.
     */
    private static int fromHsl(double h, double s, double l) {
        int out = 0;
        for (int n : new int[]{0, 8, 4}) {
            double k = (n + h * 12) % 12;
            double a = s * Math.min(l, 1 - l);
            double f = l - a * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1));
            out = (out << 8) | (int) Math.round(f * 255);
        }
        return out;
    }

    private static int hueShift(int c, double by) {
        double[] h = hsl(c);
        // Adding 1 before `% 1` wraps the hue back into 0..1 for any shift of -1 or more. Example:
        // hue 0.9 shifted by 0.2 gives 2.1 % 1 = 0.1.
        return fromHsl((h[0] + by + 1) % 1, h[1], h[2]);
    }

    /**
     * A colour an author has typed, as a name or a hex value with or without
     * the #.
     */
    static Optional<Integer> colour(String raw) {
        // Null input yields empty and adds no diagnostic here; the `DefinitionNode` overload below
        // warns instead.
        if (raw == null) {
            return Optional.empty();
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        // Names are tried first, so "Dark Gray" in any case or spacing resolves to dark_gray.
        Integer named = NAMED.get(v.replace(' ', '_'));
        if (named != null) {
            return Optional.of(named);
        }
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        // Three-digit shorthand is doubled: "f80" becomes "ff8800".
        if (v.length() == 3 && v.matches("[0-9a-f]{3}")) {
            v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
        }
        // Anything but exactly six hex digits is rejected, including eight digits that carry
        // alpha.
        if (v.matches("[0-9a-f]{6}")) {
            return Optional.of(Integer.parseInt(v, 16));
        }
        return Optional.empty();
    }

    /** A tiny fixed generator, so the same tag draws the same way every build. */
    private static final class Random {
        /**
         * State is kept within 32 bits, so `next` always returns a value in [0,1).
         */
        private long s;

        Random(long seed) {
            // The seed is masked to 32 bits, and a zero seed is replaced by 1.
            this.s = seed & 0xFFFFFFFFL;
            if (this.s == 0) {
                this.s = 1;
            }
        }

        double next() {
            // A multiply-add step taken modulo 2^32, then divided by 2^32.
            s = (s * 1664525 + 1013904223) & 0xFFFFFFFFL;
            return s / 4294967296.0;
        }
    }

    /**
     * `MAX_PAD`, `MAX_SCALE` and `MAX_OFFSET` are the ranges `number` clamps to in `parse`;
     * `MAX_EDGE` is the cap `Drawn.fits` checks.
     */
    public static final int MAX_PAD = 12;
    public static final int MAX_SCALE = 4;
    public static final int MAX_OFFSET = 12;
    public static final int MAX_EDGE = 256;
    public static final int FRAMES = 16;
    public static final int FPS = 10;

    /**
     * Clean what a writer hands in: drop anything outside printable ASCII, fold
     * runs of whitespace, and cut to the most a tag holds.
     */
    static String normalizeText(String raw) {
        // Tabs and newlines fall outside 0x20..0x7e, so they are deleted rather than turned into
        // spaces: "A\tB" becomes "AB". Null becomes an empty string.
        String kept = (raw == null ? "" : raw)
                .replaceAll("[^\\x20-\\x7e]", "")
                .replaceAll("\\s+", " ")
                .trim();
        // The cut is by character after trimming, so a space at position 24 can end the result.
        return kept.length() > MAX_TEXT ? kept.substring(0, MAX_TEXT) : kept;
    }

    // ------------------------------------------------------------------
    //  The typeface: 5-tall block capitals, read from a bundled resource.
    // ------------------------------------------------------------------

    record Glyph(int width, boolean[][] rows) {
    }

    /** Every letter the tags can spell, read once from the jar. */
    static Map<Integer, Glyph> font() {
        // Lazy load without a lock. Two threads may both read the file, but each publishes an
        // equivalent unmodifiable map, and the volatile field makes the finished map visible.
        Map<Integer, Glyph> loaded = font;
        if (loaded != null) {
            return loaded;
        }
        Map<Integer, Glyph> read = new HashMap<>();
        // Each kept line is a hex code point, a space, then either a bare width or rows joined by
        // '/' in which '#' is ink.
        for (String line : lines("/rank-tags/font.txt")) {
            String[] parts = line.split(" ");
            if (parts.length != 2) {
                continue;
            }
            int cp = Integer.parseInt(parts[0], 16);
            // A bare number is a blank glyph of that width (a space).
            if (!parts[1].contains("/") && !parts[1].contains("#") && !parts[1].contains(".")) {
                // A blank glyph still has five rows, all false, so `textMask` treats it like any
                // other glyph and only its advance matters.
                read.put(cp, new Glyph(Integer.parseInt(parts[1]), new boolean[5][Integer.parseInt(parts[1])]));
                continue;
            }
            String[] rows = parts[1].split("/", -1);
            // The grid width comes from the first row; longer later rows are cut, and shorter ones
            // leave their tail unlit.
            boolean[][] ink = new boolean[rows.length][rows[0].length()];
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < rows[y].length() && x < ink[y].length; x++) {
                    ink[y][x] = rows[y].charAt(x) == '#';
                }
            }
            read.put(cp, new Glyph(rows[0].length(), ink));
        }
        // `Map.copyOf` makes the cached map unmodifiable.
        font = Map.copyOf(read);
        return font;
    }

    private static volatile Map<Integer, Glyph> font;

    static Glyph glyph(int codepoint) {
        // Lookup is by the uppercase form, so lowercase text uses the capitals. A letter whose
        // uppercase is two code points, such as 'ß' becoming "SS", gets null.
        String upper = new String(Character.toChars(codepoint)).toUpperCase(Locale.ROOT);
        if (upper.codePointCount(0, upper.length()) != 1) {
            return null;
        }
        return font().get(upper.codePointAt(0));
    }

    /** Whether the tag typeface carries this letter (so a writer knows not to bother). */
    public static boolean covers(int codepoint) {
        return glyph(codepoint) != null;
    }

    private static final int FONT_HEIGHT = 5;

    /** A tag's letters, set left to right with a one-pixel gap. */
    private record Mask(int w, int h, int cap, boolean[][] on, int[][] charAt) {
    }

    /**
     * Code points without a glyph are skipped with no gap, but each placed glyph keeps its index
     * in the text, which the accent test in `kit` compares with the position of '+'. After
     * `normalizeText` the text is ASCII, so code point and char indexes agree.
     */
    private static Mask textMask(String text) {
        record Placed(Glyph glyph, int advance, int index) {
        }
        List<Placed> glyphs = new ArrayList<>();
        int[] chars = text.codePoints().toArray();
        for (int i = 0; i < chars.length; i++) {
            Glyph g = glyph(chars[i]);
            if (g != null) {
                // The advance is the glyph width plus a one-pixel gap.
                glyphs.add(new Placed(g, g.width() + 1, i));
            }
        }
        int sum = 0;
        for (Placed p : glyphs) {
            sum += p.advance();
        }
        // The trailing gap is dropped: glyphs 3 and 4 wide advance 4+5=9, giving a width of 8.
        // With no glyphs, `Math.max` keeps the width at 0.
        int w = Math.max(0, sum - 1);
        boolean[][] on = new boolean[FONT_HEIGHT][w];
        int[][] charAt = new int[FONT_HEIGHT][w];
        // -1 marks cells that belong to no character.
        for (int[] row : charAt) {
            Arrays.fill(row, -1);
        }
        int x = 0;
        for (Placed p : glyphs) {
            boolean[][] rows = p.glyph().rows();
            // Glyph rows beyond `FONT_HEIGHT` are ignored.
            for (int y = 0; y < rows.length && y < FONT_HEIGHT; y++) {
                for (int gx = 0; gx < rows[y].length; gx++) {
                    if (rows[y][gx]) {
                        on[y][x + gx] = true;
                        charAt[y][x + gx] = p.index();
                    }
                }
            }
            x += p.advance();
        }
        return new Mask(w, FONT_HEIGHT, FONT_HEIGHT, on, charAt);
    }

    // ------------------------------------------------------------------
    //  The icon set, read from a bundled resource: each line is a name, a
    //  palette, and rows of palette digits ('.' is clear).
    // ------------------------------------------------------------------

    static Map<String, int[][]> icons() {
        // Same lock-free lazy load as `font()`, cached in the volatile `icons` field.
        Map<String, int[][]> loaded = icons;
        if (loaded != null) {
            return loaded;
        }
        // A palette index is the character's position in this string, so a line can address up to
        // 62 palette entries.
        String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Map<String, int[][]> read = new HashMap<>();
        for (String line : lines("/rank-tags/icons.txt")) {
            String[] parts = line.split(" ");
            if (parts.length != 3) {
                continue;
            }
            String[] palette = parts[1].split(",");
            String[] rows = parts[2].split("/", -1);
            int[][] grid = new int[rows.length][];
            for (int y = 0; y < rows.length; y++) {
                grid[y] = new int[rows[y].length()];
                for (int x = 0; x < rows[y].length(); x++) {
                    char c = rows[y].charAt(x);
                    // '.' becomes clear; any other character is looked up in the palette and
                    // parsed as a 24-bit hex colour.
                    grid[y][x] = c == '.' ? T : Integer.parseInt(palette[digits.indexOf(c)], 16);
                }
            }
            read.put(parts[0], grid);
        }
        icons = Map.copyOf(read);
        return icons;
    }

    private static volatile Map<String, int[][]> icons;

    /**
     * The first call triggers the icon load.
     */
    public static boolean isIcon(String id) {
        return icons().containsKey(id);
    }

    // ------------------------------------------------------------------
    //  The rendering itself. Each pixel carries a role, so later passes
    //  know what they are drawing over.
    // ------------------------------------------------------------------

    private static final int NONE = 0;
    /**
     * `NONE` is 0, so a fresh `Canvas` reads as `NONE` everywhere and `role()` also returns it off
     * the canvas. Passes test these roles: effects draw only over face, rim and lip, and glint
     * lights only face, text, rim, cell and lip.
     */
    private static final int FACE = 1;
    private static final int BORDER = 2;
    private static final int RIM = 3;
    private static final int LIP = 4;
    private static final int CELL = 5;
    private static final int ICON = 6;
    private static final int OUTLINE = 7;
    private static final int SHADOW = 8;
    private static final int TEXT = 9;

    /**
     * A missing resource throws `IllegalStateException`. Blank lines and lines starting with '#'
     * are dropped; font rows contain '#' only after the code point, so they survive. `strip`
     * removes any trailing '\r'.
     */
    private static List<String> lines(String resource) {
        try (InputStream in = RankTags.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource.substring(1) + " is missing from the jar");
            }
            List<String> out = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String trimmed = line.strip();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    out.add(trimmed);
                }
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** How far each end of a tag h tall tapers in, left then right. */
    private static int[] shapeEnds(String shape, int h) {
        // Extra columns each end needs beyond the padding, used only for `kit`'s left start and
        // right margin. For h=9, arrow's right end is ceil(8/2)=4 and slant's ends are 4 each.
        return switch (shape) {
            case "chamfer", "ribbon" -> new int[]{2, 2};
            case "arrow" -> new int[]{0, (int) Math.ceil((h - 1) / 2.0)};
            case "slant" -> new int[]{(h - 1) / 2, (h - 1) / 2};
            default -> new int[]{0, 0};
        };
    }

    /** Whether cell (x,y) falls inside a shape w wide and h tall. */
    private static boolean inside(String shape, int x, int y, int w, int h) {
        // Anything off the w×h box is outside, which is what lets the edge tests in `kit` probe
        // neighbours past the border.
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return false;
        }
        int top = y;
        int bottom = h - 1 - y;
        int left = x;
        int right = w - 1 - x;
        double mid = (h - 1) / 2.0;
        return switch (shape) {
            // Only the four corner cells are removed.
            case "round" -> !((top == 0 || bottom == 0) && (left == 0 || right == 0));
            case "pill" -> {
                int v = Math.min(top, bottom);
                int hz = Math.min(left, right);
                // Only the three corner cells where v+hz<2 are removed, e.g. (0,0), (1,0) and
                // (0,1); the other two terms pick cells that test already covers.
                yield !(v + hz < 2 || (v == 0 && hz < 2) || (hz == 0 && v < 2));
            }
            case "chamfer" -> {
                // c is 2 on the top and bottom rows, 1 on the rows next to them, and 0 elsewhere,
                // cutting a two-step bevel at each corner.
                int c = Math.max(0, 2 - Math.min(top, bottom));
                yield !(left < c || right < c);
            }
            case "arrow" -> {
                // The left corners are trimmed, and the right end narrows by ceil(|y-mid|). For
                // h=9, mid is 4: row 0 stops 4 columns short, and row 4 reaches the last column.
                if (left == 0 && (top == 0 || bottom == 0)) {
                    yield false;
                }
                yield right >= Math.ceil(Math.abs(y - mid));
            }
            case "ribbon" -> {
                // A notch cut into both ends, deepest at the middle. For h=9, row 4 is cut 2 and
                // rows 3 and 5 are cut 1. For h=10, |y-mid| is 0.5 on the middle rows, which
                // rounds to 1, so the notch is only 1 deep.
                long notch = Math.max(0, 2 - Math.round(Math.abs(y - mid)));
                yield !(left < notch || right < notch);
            }
            case "slant" -> {
                // s is 0 on the bottom row and max on the top, giving a parallelogram. For h=9 the
                // top row spans 4..w-1 and the bottom row spans 0..w-5.
                int s = (h - 1 - y) / 2;
                int max = (h - 1) / 2;
                yield x >= s && x <= w - 1 - (max - s);
            }
            default -> true;
        };
    }

    /**
     * Where a font's baseline sits in an h-pixel em, nudged by the offset and
     * kept within the height either way.
     */
    static int ascent(int height, int offset) {
        // Half the height plus 3.5, rounded and capped at the height, then nudged by the offset
        // and clamped to ±height. Example: height 18 gives round(12.5)=13; an offset of 12 would
        // give 25, clamped to 18.
        int centred = Math.min(height, (int) Math.round(height / 2.0 + 3.5));
        return Math.max(-height, Math.min(height, centred + offset));
    }

    /** The tag's first frame. */
    public static Drawn render(Spec spec) {
        return render(spec, 0);
    }

    public static Drawn render(Spec spec, int frame) {
        // `kit` returns the 1x grid of 24-bit colours, with `T` for clear cells.
        int[][] grid = kit(spec, frame);
        int h = grid.length;
        int w = h == 0 ? 0 : grid[0].length;
        int k = spec.scale();
        // Nearest-neighbour scaling: each source cell fills a k×k block through y/k and x/k. A
        // 40×13 grid at scale 3 becomes 120×39.
        int[] argb = new int[w * k * h * k];
        for (int y = 0; y < h * k; y++) {
            for (int x = 0; x < w * k; x++) {
                int c = grid[y / k][x / k];
                // Clear cells become 0, fully transparent, and colours get full alpha.
                argb[y * w * k + x] = c == T ? 0 : 0xFF000000 | c;
            }
        }
        // The ascent is taken from the scaled height, so the offset counts scaled pixels.
        return new Drawn(w * k, h * k, ascent(h * k, spec.offset()), argb);
    }

    /**
     * Frames are stacked top to bottom, with frame f starting at f*width*height. `kit`'s size
     * depends only on the spec, not the frame, so every frame has the same length; the ascent is
     * the first frame's.
     */
    public static Drawn strip(Spec spec) {
        int frames = spec.frames();
        Drawn first = render(spec, 0);
        int[] argb = new int[first.width() * first.height() * frames];
        System.arraycopy(first.argb(), 0, argb, 0, first.argb().length);
        for (int frame = 1; frame < frames; frame++) {
            int[] next = render(spec, frame).argb();
            System.arraycopy(next, 0, argb, frame * next.length, next.length);
        }
        return new Drawn(first.width(), first.height() * frames, first.ascent(), argb);
    }

    /** The tag's colours at 1x, with T for clear cells. */
    private static int[][] kit(Spec spec, int frame) {
        String shape = spec.shape();
        String face = spec.face();
        String effect = spec.effect();
        // Any animation but "none" counts 16 frames here, so t runs 0, 1/16 … 15/16 and never
        // reaches 1; frame 4 gives t=0.25.
        int frames = spec.animation().equals("none") ? 1 : FRAMES;
        double t = (double) frame / frames;

        Mask mask = textMask(spec.text());
        boolean outline = effect.equals("outline") || effect.equals("outline+shadow");
        // No border when it is turned off; otherwise the given colour, or the fill shaded to 0.6.
        Integer border = spec.noBorder() ? null
                : (spec.border() != null ? spec.border() : shade(spec.fill(), 0.6));
        // Thickness of the edge rings in rows: one for a border and one for a rim.
        int b = (border != null ? 1 : 0) + (spec.rim() != null ? 1 : 0);
        int lip = spec.lip() ? 1 : 0;
        // Blank rows between the edge and the text; an outline needs one more for its ring.
        int gap = 1 + (outline ? 1 : 0);
        // With the defaults (border, no rim, shadow, no lip) this is 1+1+5+1+1=9. With a rim, an
        // outline and a lip it is 2+2+5+2+2+1=14.
        int height = b + gap + mask.cap() + gap + b + lip;
        int textY = b + gap;

        int[][] icon = spec.icon() != null ? icons().get(spec.icon()) : null;
        // Face rows between the rings, not counting the lip; 7 with the defaults.
        int innerH = height - 2 * b - lip;
        String iconStyle = spec.iconStyle() != null ? spec.iconStyle() : "cell";
        // When the face is under 9 rows and the style is not tile, the icon is cut to its 7×7
        // centre, rows and columns 1..7, which needs icons of at least 8×8.
        if (icon != null && !iconStyle.equals("tile") && innerH < 9) {
            int[][] cut = new int[7][];
            for (int y = 0; y < 7; y++) {
                cut[y] = Arrays.copyOfRange(icon[y + 1], 1, 8);
            }
            icon = cut;
        }
        int iconSide = icon != null ? icon.length : 0;
        // A square tile as wide as the tag is tall, plus one column of gap before the tag.
        int tileW = (icon != null && iconStyle.equals("tile")) ? height + 1 : 0;
        // The tapers are sized on the body height without the lip, matching `tagIn`.
        int[] ends = shapeEnds(shape, height - lip);
        int pad = spec.pad() != null ? spec.pad() : 2;

        // The text starts after the tile, the rings, the left taper, the padding and the outline
        // column.
        int x0 = tileW + b + ends[0] + pad + (outline ? 1 : 0);
        int cellW = 0;
        if (icon != null && iconStyle.equals("cell")) {
            // The cell is at least as wide as the face is tall; the extra column becomes a divider
            // in the border colour.
            cellW = Math.max(iconSide, innerH) + 1;
            x0 = tileW + b + ends[0] + cellW + pad + (outline ? 1 : 0);
        } else if (icon != null && iconStyle.equals("inline")) {
            // An inline icon adds its own width plus a two-column gap before the text.
            x0 += iconSide + 2;
        }
        // The right margin mirrors the left, plus one column for drop's sideways shadow. With the
        // defaults both margins are 3, so a 20-wide mask makes the tag 26 wide.
        int right = (outline ? 1 : 0) + (effect.equals("drop") ? 1 : 0) + pad + ends[1] + b;
        int width = x0 + mask.w() + right;

        // The tag body's width, excluding the tile.
        int tagW = width - tileW;

        Canvas c = new Canvas(width, height);
        final int tile = tileW;
        int lipRows = lip;
        // Tests the tag shape with x shifted past the tile and the lip left out of the height.
        BiPredicate<Integer, Integer> tagIn =
                (x, y) -> inside(shape, x - tile, y, tagW, height - lipRows);
        // A lip cell counts as solid when the cell above it is in the tag, so the lip extends the
        // body down one row under its whole outline.
        BiPredicate<Integer, Integer> solid =
                (x, y) -> tagIn.test(x, y) || (lipRows > 0 && tagIn.test(x, y - 1));

        // The fill, blended top to bottom through its stops, then where the
        // sparkle face puts its bright spots.
        List<Integer> stops = new ArrayList<>();
        stops.add(spec.fill());
        if (spec.fill2() != null) {
            stops.add(spec.fill2());
        }
        if (spec.fill3() != null) {
            stops.add(spec.fill3());
        }
        int faceTop = b;
        int faceBottom = height - 1 - b - lip;
        // u runs from 0 at `faceTop` to 1 at `faceBottom`, clamped. The blend within a pair of
        // stops is rounded to halves, giving bands. With two stops and faces 1..7: y=2 gives
        // u=1/6, blend 0, the first stop; y=3 gives u=1/3, blend 0.5.
        IntUnaryOperator rowColor = y -> {
            if (stops.size() == 1) {
                return stops.get(0);
            }
            double u = Math.min(1, Math.max(0, (double) (y - faceTop) / Math.max(1, faceBottom - faceTop)));
            double seg = u * (stops.size() - 1);
            // The index is capped so u=1 lands on the last pair with blend 1 rather than past the
            // end.
            int i1 = (int) Math.min(stops.size() - 2, Math.floor(seg));
            return mix(stops.get(i1), stops.get(i1 + 1), Math.round((seg - i1) * 2) / 2.0);
        };
        String fillHex = String.format("#%06x", spec.fill());
        // Seeded from the text length and the third character of the fill's "#rrggbb" form, so the
        // same tag always gets the same sparkles.
        Random r = new Random(spec.text().length() * 7919L + fillHex.charAt(2));
        Set<Long> sparkles = new LinkedHashSet<>();
        // ceil(tagW/6) tries. Duplicates collapse in the set, and spots that miss the face are
        // skipped when drawn.
        for (int i = 0; i < Math.ceil(tagW / 6.0); i++) {
            int sx = tile + (int) Math.floor(r.next() * tagW);
            int sy = (int) Math.floor(r.next() * height);
            sparkles.add(key(sx, sy));
        }

        boolean panel = face.equals("panel");
        for (int y = 0; y < height; y++) {
            for (int x = tile; x < width; x++) {
                if (!solid.test(x, y)) {
                    continue;
                }
                int col = rowColor.applyAsInt(y);
                if (panel) {
                    // Panel darkens the fill to 0.32, then moves 25% toward a near-black.
                    col = mix(shade(col, 0.32), 0x101018, 0.25);
                }
                // Gloss brightens the upper half of the face rows, and the top face row, set next,
                // brighter still from the unpanelled row colour.
                if (face.equals("gloss") && y < faceTop + Math.ceil((faceBottom - faceTop + 1) / 2.0)) {
                    col = shade(col, 1.14);
                }
                if (face.equals("gloss") && y == faceTop) {
                    col = shade(rowColor.applyAsInt(y), 1.4);
                }
                // Diagonal stripes: 2 of every 6 diagonals are brightened.
                if (face.equals("stripes") && ((x + y) % 6) < 2) {
                    col = shade(col, 1.12);
                }
                // A checkerboard brightens only the upper half.
                if (face.equals("dither") && y < (faceTop + faceBottom) / 2.0 && ((x + y) % 2) == 0) {
                    col = shade(col, 1.1);
                }
                c.put(x, y, col, FACE);
            }
        }
        // Spots are drawn only where the role is still `FACE`.
        if (face.equals("sparkle")) {
            for (Long l : sparkles) {
                long k = l;
                int sx = (int) (k >> 32);
                int sy = (int) k;
                if (c.role(sx, sy) == FACE) {
                    c.put(sx, sy, shade(c.color(sx, sy), 1.55), FACE);
                }
            }
        }

        // The border ring, then the rim just inside it, then the lip under the face.
        Set<Long> borderAt = new HashSet<>();
        // Every solid cell with a non-solid four-neighbour becomes border. Lip cells are solid, so
        // the ring runs round the lip too; `borderAt` records these cells for the rim test.
        for (int y = 0; y < height; y++) {
            for (int x = tile; x < width; x++) {
                if (!solid.test(x, y)) {
                    continue;
                }
                boolean edge = !solid.test(x - 1, y) || !solid.test(x + 1, y)
                        || !solid.test(x, y - 1) || !solid.test(x, y + 1);
                if (border != null && edge) {
                    c.put(x, y, border, BORDER);
                    borderAt.add(key(x, y));
                }
            }
        }
        int[][] four = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        // Face cells that touch a border cell or the outside become rim. With no border, the rim
        // forms the outer ring instead.
        if (spec.rim() != null) {
            for (int y = 0; y < height; y++) {
                for (int x = tile; x < width; x++) {
                    if (c.role(x, y) != FACE) {
                        continue;
                    }
                    boolean near = false;
                    for (int[] d : four) {
                        if (borderAt.contains(key(x + d[0], y + d[1])) || !solid.test(x + d[0], y + d[1])) {
                            near = true;
                        }
                    }
                    if (near) {
                        c.put(x, y, spec.rim(), RIM);
                    }
                }
            }
        }
        // In each column, the scan goes up to the lowest border cell with nothing solid below it,
        // turns the face or rim cell above it into lip (the bottom face colour at 0.66), then
        // stops. Only `BORDER` cells start this, so a tag with no border gets no lip shading.
        if (lip > 0) {
            for (int x = tile; x < width; x++) {
                for (int y = height - 1; y >= 0; y--) {
                    if (c.role(x, y) == BORDER && solid.test(x, y) && !solid.test(x, y + 1)) {
                        if (c.role(x, y - 1) == FACE || c.role(x, y - 1) == RIM) {
                            c.put(x, y - 1, shade(rowColor.applyAsInt(faceBottom), 0.66), LIP);
                        }
                        break;
                    }
                }
            }
        }

        // The icon: a tile of its own beside the tag, a cell at the tag's left
        // end, or inline before the text.
        if (icon != null && iconStyle.equals("tile")) {
            // The tile is a square as tall as the tag at x=0. Pill and rect carry over; every
            // other shape becomes round. Edge cells take the border and the rest the icon fill, or
            // the fill at 0.8.
            int s = height;
            int fillT = spec.iconFill() != null ? spec.iconFill() : shade(spec.fill(), 0.8);
            String tileShape = shape.equals("pill") ? "pill" : (shape.equals("rect") ? "rect" : "round");
            for (int y = 0; y < s; y++) {
                for (int x = 0; x < s; x++) {
                    if (!inside(tileShape, x, y, s, s)) {
                        continue;
                    }
                    boolean e = !inside(tileShape, x - 1, y, s, s) || !inside(tileShape, x + 1, y, s, s)
                            || !inside(tileShape, x, y - 1, s, s) || !inside(tileShape, x, y + 1, s, s);
                    boolean edged = border != null && e;
                    c.put(x, y, edged ? border : fillT, edged ? BORDER : CELL);
                }
            }
            // The icon is centred; if it is larger than the tile, the offset goes negative and
            // `put` clips what falls outside.
            int off = Math.floorDiv(s - iconSide, 2);
            stamp(c, icon, off, off);
        }
        if (icon != null && iconStyle.equals("cell")) {
            // The cell starts after the ring and the left taper, and only face and rim cells in
            // rows b..`faceBottom` are recoloured, so the lip row keeps its colour.
            int cx0 = tileW + b + ends[0];
            int fillC = spec.iconFill() != null ? spec.iconFill() : shade(rowColor.applyAsInt(faceTop), 0.78);
            for (int y = b; y <= faceBottom; y++) {
                for (int x = cx0; x < cx0 + cellW - 1; x++) {
                    if (c.role(x, y) == FACE || c.role(x, y) == RIM) {
                        c.put(x, y, fillC, CELL);
                    }
                }
            }
            for (int y = 0; y < height; y++) {
                // The cell's right edge gets the border colour.
                if (solid.test(cx0 + cellW - 1, y)) {
                    if (border != null) {
                        c.put(cx0 + cellW - 1, y, border, BORDER);
                    }
                }
            }
            // The icon is centred in the cell and on the face rows. With `cellW` 8 and a 7×7 icon,
            // ox is cx0 and oy is b.
            int ox = cx0 + Math.floorDiv(cellW - 1 - iconSide, 2);
            int oy = b + Math.floorDiv((faceBottom - b + 1) - iconSide, 2);
            stamp(c, icon, ox, oy);
        }
        if (icon != null && iconStyle.equals("inline")) {
            // Removing the icon width, the gap and the outline column puts the icon right after
            // the padding, where the text started before inline space was added.
            int ox = x0 - iconSide - 2 - (outline ? 1 : 0);
            int oy = b + Math.floorDiv((faceBottom - b + 1) - iconSide, 2);
            stamp(c, icon, ox, oy);
        }

        // The text, at its offset, in ink or a little gradient. Effects read the
        // face they are drawn over, so they go in after it.
        int ox = x0;
        // The colour for outlines and the base of outline+shadow: the effect colour, or the middle
        // face row shaded to 0.55.
        int fx = spec.effectColor() != null ? spec.effectColor()
                : shade(rowColor.applyAsInt(Math.floorDiv(faceTop + faceBottom, 2)), 0.55);
        // Effects draw only over face, rim and lip, never over the border, icon, cell or outside.
        BiPredicate<Integer, Integer> onFace = (x, y) -> {
            int role = c.role(x, y);
            return role == FACE || role == RIM || role == LIP;
        };
        if (outline) {
            // Scans one cell beyond the mask on every side; an unlit cell with any of its eight
            // neighbours lit joins the outline, so diagonal corners are filled.
            for (int y = -1; y <= mask.h(); y++) {
                for (int x = -1; x <= mask.w(); x++) {
                    if (inked(mask, x, y)) {
                        continue;
                    }
                    boolean near = false;
                    for (int dy = -1; dy <= 1 && !near; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (inked(mask, x + dx, y + dy)) {
                                near = true;
                            }
                        }
                    }
                    if (near && onFace.test(ox + x, textY + y)) {
                        c.put(ox + x, textY + y, fx, OUTLINE);
                    }
                }
            }
        }
        if (effect.equals("shadow") || effect.equals("drop") || effect.equals("outline+shadow")) {
            // The casters are the text pixels, or the outline cells for outline+shadow.
            List<int[]> casts = new ArrayList<>();
            if (effect.equals("outline+shadow")) {
                for (int y = 0; y < c.height; y++) {
                    for (int x = 0; x < c.width; x++) {
                        if (c.role(x, y) == OUTLINE) {
                            casts.add(new int[]{x, y});
                        }
                    }
                }
            } else {
                for (int y = 0; y < mask.h(); y++) {
                    for (int x = 0; x < mask.w(); x++) {
                        if (mask.on()[y][x]) {
                            casts.add(new int[]{ox + x, textY + y});
                        }
                    }
                }
            }
            Set<Long> cast = new HashSet<>();
            for (int[] p : casts) {
                cast.add(key(p[0], p[1]));
            }
            int dx = effect.equals("drop") ? 1 : 0;
            // outline+shadow darkens the outline colour, which already includes any effect colour.
            // Otherwise the effect colour wins, else the face colour at the text's middle row
            // (textY+2) shaded to 0.5 for drop or 0.8 for shadow.
            int sc = effect.equals("outline+shadow") ? shade(fx, 0.6)
                    : (spec.effectColor() != null ? spec.effectColor()
                    : effect.equals("drop") ? shade(rowColor.applyAsInt(textY + 2), 0.5)
                    : shade(rowColor.applyAsInt(textY + 2), 0.8));
            for (int[] p : casts) {
                // Each caster throws one cell down, and one right for drop, skipping cells that
                // are casters themselves so the shadow never covers an outline cell.
                if (!cast.contains(key(p[0] + dx, p[1] + 1)) && onFace.test(p[0] + dx, p[1] + 1)) {
                    c.put(p[0] + dx, p[1] + 1, sc, SHADOW);
                }
            }
        }

        // Every character from the first '+' on takes the accent: in "VIP+" only the '+', in
        // "MVP++" both pluses. Text before it keeps the ink.
        int plus = spec.text().indexOf('+');
        for (int y = 0; y < mask.h(); y++) {
            for (int x = 0; x < mask.w(); x++) {
                if (!mask.on()[y][x]) {
                    continue;
                }
                int col = spec.ink();
                if (spec.ink2() != null) {
                    // The vertical blend is rounded to halves: over 5 rows, row 0 is ink, rows 1
                    // and 2 are half, and rows 3 and 4 are `ink2`.
                    double vu = Math.round((double) Math.min(y, mask.cap() - 1) / Math.max(1, mask.cap() - 1) * 2) / 2.0;
                    col = mix(spec.ink(), spec.ink2(), vu);
                }
                if (spec.accent() != null && plus >= 0 && mask.charAt()[y][x] >= plus) {
                    col = spec.accent();
                }
                if (spec.animation().equals("rainbow")) {
                    // White has no hue, so white ink first becomes the table's red (ff5555). The
                    // hue then moves with t and with x/40, so colours cycle across 40 columns and
                    // drift each frame.
                    col = hueShift(col == WHITE ? 0xFF5555 : col, t + (ox + x) / 40.0);
                }
                c.put(ox + x, textY + y, col, TEXT);
            }
        }

        // The animations, last so they read the finished tag.
        if (spec.animation().equals("glint")) {
            // The band runs along diagonals where x plus (height-1-y) is constant. Cells at
            // distance 0 and 1 blend 55% toward white and cells at 3 blend 30%. At frame 0, pos is
            // -4, so the smallest distance is 4 and nothing is lit; border and icon cells are
            // never lit.
            int span = width + height + 8;
            long pos = (long) Math.floor(t * span) - 4;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    long d = (x + (height - 1 - y)) - pos;
                    int role = c.role(x, y);
                    boolean lit = role == FACE || role == TEXT || role == RIM || role == CELL || role == LIP;
                    if ((d == 0 || d == 1 || d == 3) && lit) {
                        c.put(x, y, mix(c.color(x, y), WHITE, d == 3 ? 0.3 : 0.55), role);
                    }
                }
            }
        }
        if (spec.animation().equals("twinkle")) {
            // Seeded by frame, so each frame has different stars but the same ones every build.
            // There are ceil(width/10) tries, a miss off the face is not retried, and face
            // neighbours blend 45% toward white.
            Random rr = new Random(frame * 31L + 7L);
            for (int i = 0; i < Math.ceil(width / 10.0); i++) {
                int x = (int) Math.floor(rr.next() * width);
                int y = (int) Math.floor(rr.next() * height);
                if (c.role(x, y) == FACE) {
                    c.put(x, y, WHITE, FACE);
                    for (int[] d : four) {
                        if (c.role(x + d[0], y + d[1]) == FACE) {
                            c.put(x + d[0], y + d[1], mix(c.color(x + d[0], y + d[1]), WHITE, 0.45), FACE);
                        }
                    }
                }
            }
        }
        if (spec.animation().equals("pulse") && border != null) {
            // k rises from 1 at t=0 to 1.45 at t=0.5 and falls back, so border and rim brighten
            // toward white and return; at t=0.25, k is 1.225.
            double k = 1 + 0.45 * (0.5 - 0.5 * Math.cos(t * Math.PI * 2));
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int role = c.role(x, y);
                    if (role == BORDER || role == RIM) {
                        c.put(x, y, shade(c.color(x, y), k), role);
                    }
                }
            }
        }

        // Only colours are returned; the roles end with this call.
        return c.grid;
    }

    private static long key(int x, int y) {
        // x goes in the high 32 bits and y in the low 32, masked so a negative y cannot disturb x;
        // the sparkle pass reverses it with >>32 and an int cast.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /**
     * Bounds-checked, so the outline scan can probe cells off the mask.
     */
    private static boolean inked(Mask mask, int x, int y) {
        return y >= 0 && y < mask.h() && x >= 0 && x < mask.w() && mask.on()[y][x];
    }

    /** The buffer a tag is drawn into, cell by cell with no soft edge. */
    private static final class Canvas {
        /**
         * `grid` and `roles` are parallel arrays. `put` silently ignores cells off the canvas, so
         * passes may draw past the edges; `color()` has no bounds check, and `kit` calls it only
         * on cells whose role it has just found set.
         */
        final int[][] grid;
        final int[][] roles;
        final int width;
        final int height;

        Canvas(int width, int height) {
            this.width = width;
            this.height = height;
            this.grid = new int[height][width];
            this.roles = new int[height][width];
            for (int[] row : grid) {
                // Colours start as `T`, clear, while `roles` start at 0, `NONE`.
                Arrays.fill(row, T);
            }
        }

        void put(int x, int y, int color, int role) {
            if (x >= 0 && y >= 0 && x < width && y < height) {
                grid[y][x] = color;
                roles[y][x] = role;
            }
        }

        int role(int x, int y) {
            return (x < 0 || y < 0 || x >= width || y >= height) ? NONE : roles[y][x];
        }

        int color(int x, int y) {
            return grid[y][x];
        }
    }

    /**
     * Clear icon cells are skipped so what lies beneath shows through; drawn cells get the `ICON`
     * role, which effects and glint leave alone.
     */
    private static void stamp(Canvas c, int[][] icon, int ox, int oy) {
        for (int y = 0; y < icon.length; y++) {
            for (int x = 0; x < icon[y].length; x++) {
                if (icon[y][x] != T) {
                    c.put(ox + x, oy + y, icon[y][x], ICON);
                }
            }
        }
    }

    /**
     * A tag drawn as a PNG, straight or stacked as an animation.
     */
    public static byte[] png(Drawn drawn) {
        BufferedImage image = new BufferedImage(
                drawn.width(), drawn.height(), BufferedImage.TYPE_INT_ARGB);
        // The ARGB array is copied row by row with a scan width equal to the image width; the
        // encoding itself is done by `Images.write`, and an `IOException` is rethrown unchecked.
        image.setRGB(0, 0, drawn.width(), drawn.height(), drawn.argb(), 0, drawn.width());
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Images.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Read a tag's definition, warning in plain words about anything it cannot
     * use and falling back to defaults. Returns empty, with an error, when the
     * text has nothing the typeface can draw.
     */
    public static Optional<Spec> parse(
            DefinitionNode tag,
            String origin,
            String where,
            List<Diagnostic> diagnostics) {
        // An error, and no spec, when the cleaned text is blank or has no character the typeface
        // can draw.
        String text = normalizeText(tag.string("text").orElse(""));
        if (text.codePoints().noneMatch(RankTags::covers) || text.isBlank()) {
            diagnostics.add(Diagnostic.error(origin, where,
                    "tag: needs text: \u2014 the words on the tag, like OWNER."));
            return Optional.empty();
        }
        // The length warning uses the trimmed raw text, so characters `normalizeText` deleted
        // still count: 30 characters give a warning quoting the 24-character result.
        String raw = tag.string("text").orElse("").trim();
        if (raw.length() > MAX_TEXT) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "tag.text is " + raw.length() + " characters; a tag holds at most " + MAX_TEXT
                            + ", so it reads \"" + text + "\"."));
        }
        // Only printable ASCII reaches here, so this reports symbols the font file lacks; each is
        // named once and left out of the drawing.
        if (text.codePoints().anyMatch(cp -> cp != ' ' && !RankTags.covers(cp))) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "tag.text: the block capitals have no " + uncovered(text) + ", which "
                            + (uncovered(text).length() == 1 ? "is" : "are") + " left out."));
        }
        // Any font other than "block" only draws a warning; the typeface is always the block
        // capitals.
        tag.string("font").map(f -> f.trim().toLowerCase(Locale.ROOT))
                .filter(f -> !f.equals("block"))
                .ifPresent(f -> diagnostics.add(Diagnostic.warning(origin, where,
                        "tag.font: " + f + " is a ResourcePack AI Studio font (the game's own or an "
                                + "uploaded one), which this engine cannot draw. Using block.")));
        Spec d = Spec.defaults(text);
        String shape = choice(tag, "shape", SHAPES, d.shape(), origin, where, diagnostics);
        Optional<String> rawFace =
                tag.string("face").map(f -> f.trim().toLowerCase(Locale.ROOT));
        String face;
        // "texture" gets its own message and flat, rather than `choice`'s generic list.
        if (rawFace.isPresent() && rawFace.get().equals("texture")) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "tag.face: texture is made of the game's block textures, which this engine does not"
                            + " have. Using flat."));
            face = "flat";
        } else {
            face = choice(tag, "face", FACES, d.face(), origin, where, diagnostics);
        }
        boolean noBorder;
        Integer border;
        Optional<String> rawBorder = tag.string("border");
        // Either `border: false` or `border: none`, in any case, turns the border off. Otherwise
        // an unparsable colour warns and leaves null, so `kit` derives the border from the fill.
        if (tag.bool("border").map(on -> !on).orElse(false)
                || rawBorder.map(v -> v.trim().equalsIgnoreCase("none")).orElse(false)) {
            noBorder = true;
            border = null;
        } else {
            noBorder = false;
            border = colour(tag, "border", origin, where, diagnostics).orElse(null);
        }
        String icon = null;
        String iconStyle = null;
        Optional<String> rawIcon = tag.string("icon").map(String::trim);
        // A blank icon is ignored silently. An unknown name warns and leaves both icon and style
        // null, and the style is read only for a known icon.
        if (rawIcon.isPresent() && !rawIcon.get().isEmpty()) {
            if (isIcon(rawIcon.get())) {
                icon = rawIcon.get();
                iconStyle = choice(tag, "icon-style", ICON_STYLES, "cell", origin, where, diagnostics);
            } else {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "tag.icon: " + rawIcon.get() + " is not one of the tag icons (the UI icon set's names"
                                + ", like crown, star or shield). Leaving it off."));
            }
        }
        // Null when the key is absent, so `kit` uses 2; a present value is clamped to
        // 0..`MAX_PAD`.
        Integer pad = tag.integer("padding").isPresent()
                ? number(tag, "padding", 0, MAX_PAD, 2, origin, where, diagnostics) : null;
        // Each colour key that fails to parse warns and falls back, to the default fill or ink, or
        // to null. Missing second and third backgrounds leave a single-stop fill, and diagnostics
        // appear in the order of these calls.
        Spec spec = new Spec(
                text,
                shape,
                face,
                colour(tag, "background", origin, where, diagnostics).orElse(d.fill()),
                colour(tag, "background-2", origin, where, diagnostics).orElse(null),
                colour(tag, "background-3", origin, where, diagnostics).orElse(null),
                border,
                noBorder,
                colour(tag, "rim", origin, where, diagnostics).orElse(null),
                tag.bool("lip").orElse(false),
                colour(tag, "text-color", origin, where, diagnostics).orElse(d.ink()),
                colour(tag, "text-fade", origin, where, diagnostics).orElse(null),
                colour(tag, "accent", origin, where, diagnostics).orElse(null),
                choice(tag, "effect", EFFECTS, d.effect(), origin, where, diagnostics),
                colour(tag, "effect-color", origin, where, diagnostics).orElse(null),
                icon,
                iconStyle,
                colour(tag, "icon-fill", origin, where, diagnostics).orElse(null),
                pad,
                choice(tag, "animation", ANIMATIONS, d.animation(), origin, where, diagnostics),
                number(tag, "scale", 1, MAX_SCALE, d.scale(), origin, where, diagnostics),
                number(tag, "offset", -MAX_OFFSET, MAX_OFFSET, d.offset(), origin, where, diagnostics));
        return Optional.of(spec);
    }

    private static String uncovered(String text) {
        StringBuilder out = new StringBuilder();
        // `distinct` keeps the first occurrence of each code point in text order.
        text.codePoints().filter(cp -> cp != ' ' && !RankTags.covers(cp))
                .distinct().forEach(out::appendCodePoint);
        return out.toString();
    }

    private static String choice(
            DefinitionNode tag, String key, List<String> options,
            String fallback, String origin, String where, List<Diagnostic> diagnostics) {
        // Values are trimmed and lowercased, so the options must be lowercase to match. An absent
        // key returns the fallback silently, and an unknown value warns, listing every option.
        Optional<String> raw = tag.string(key).map(v -> v.trim().toLowerCase(Locale.ROOT));
        if (raw.isEmpty()) {
            return fallback;
        }
        if (options.contains(raw.get())) {
            return raw.get();
        }
        diagnostics.add(Diagnostic.warning(origin, where,
                "tag." + key + ": " + raw.get() + " is not one of " + String.join(", ", options) + ". Using "
                        + fallback + "."));
        return fallback;
    }

    private static Optional<Integer> colour(
            DefinitionNode tag, String key, String origin, String where,
            List<Diagnostic> diagnostics) {
        // An absent key is silent; an unparsable value warns and returns empty, leaving the
        // fallback to the caller.
        Optional<String> raw = tag.string(key);
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        Optional<Integer> parsed = colour(raw.get());
        if (parsed.isEmpty()) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "tag." + key + ": " + raw.get() + " is not a colour. Write it as \"#e53935\" or a name like"
                            + " red or gold."));
        }
        return parsed;
    }

    private static int number(
            DefinitionNode tag, String key, int min, int max, int fallback,
            String origin, String where, List<Diagnostic> diagnostics) {
        // An absent key returns the fallback; a value out of range is clamped with a warning, so a
        // scale of 9 reads "outside 1 to 4. Using 4."
        Optional<Integer> raw = tag.integer(key);
        if (raw.isEmpty()) {
            return fallback;
        }
        int v = raw.get();
        if (v >= min && v <= max) {
            return v;
        }
        int clamped = Math.max(min, Math.min(max, v));
        diagnostics.add(Diagnostic.warning(origin, where,
                "tag." + key + ": " + v + " is outside " + min + " to " + max + ". Using " + clamped + "."));
        return clamped;
    }
}
