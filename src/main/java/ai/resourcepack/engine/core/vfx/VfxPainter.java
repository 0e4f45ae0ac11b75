/*
 * Turns a VFX sprite name into an RGBA flipbook: the byte-level paint walks every frame, row and
 * column and calls the per-pixel paint, which either stores a scalar intensity, later mapped
 * through the banded palette ramp, or writes an RGBA colour directly. Palette helpers resolve a
 * name to a stop table, either a preset from VfxData or one derived from three hex colours, and
 * build the ids used in sprite names. Hash, value-noise, fbm, Worley and polyline-distance helpers
 * feed the painters. Bolt and crack polylines come from a seeded PRNG and are cached in static
 * state behind synchronized methods.
 */
package ai.resourcepack.engine.core.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Procedural painters for the VFX sprite textures: palette ramps, noise helpers
 * and one pixel painter per sprite, rasterised into RGBA flipbook bytes.
 */
final class VfxPainter {
    private VfxPainter() {}

    /**
     * The ramp snaps intensities to multiples of 1/9, so every scalar sprite shows at most nine
     * colour steps above the transparent cutoff.
     */
    private static final int BANDS = 9;

    // -------------------------------------------------- palettes
    /** {@code customPal(deep, mid, bright)} — the derivations, not embedded stops. */
    static double[][] customStops(String deep, String mid, String bright) {
        // Each stop row is {position, r, g, b, alpha}; the first stop's alpha is 0, so low
        // intensities fade into a darkened copy of the deep colour.
        int[] d = rgb(deep), m = rgb(mid), b = rgb(bright);
        double[] dark = {VfxMath.round(d[0] * 0.6), VfxMath.round(d[1] * 0.6), VfxMath.round(d[2] * 0.6)};
        // Moves the bright colour 85% of the way to white, e.g. a channel of 100 becomes 100 + 155
        // × 0.85 = 231.75 before VfxMath.round.
        double[] white = mix(b, new int[]{255, 255, 255}, 0.85);
        double[] dm = mix(d, m, 0.65);
        // Positions must ascend, because ramp picks the first stop whose position is at or above
        // the quantised value.
        return new double[][]{
            {0, dark[0], dark[1], dark[2], 0},
            {0.12, d[0], d[1], d[2], 150},
            {0.30, dm[0], dm[1], dm[2], 215},
            {0.55, m[0], m[1], m[2], 248},
            {0.80, b[0], b[1], b[2], 255},
            {1.00, white[0], white[1], white[2], 255},
        };
    }

    /**
     * Per-channel linear blend: f = 0 yields x, f = 1 yields y, and 0.65 lands about two thirds of
     * the way to y.
     */
    private static double[] mix(int[] x, int[] y, double f) {
        return new double[]{VfxMath.round(x[0] + (y[0] - x[0]) * f),
            VfxMath.round(x[1] + (y[1] - x[1]) * f), VfxMath.round(x[2] + (y[2] - x[2]) * f)};
    }

    private static int[] rgb(String hex) {
        // Skips exactly one leading character (the '#') and parses the rest as hex, so "#ff8000"
        // gives {255, 128, 0}; a non-hex body throws NumberFormatException.
        int n = Integer.parseInt(hex.substring(1), 16);
        return new int[]{(n >> 16) & 255, (n >> 8) & 255, n & 255};
    }

    /** A colour sprite's filename suffix: the preset name, or an FNV-1a hash of a custom palette's colours. */
    static String paletteId(String name, Map<String, VfxRecipe.Palette> custom) {
        VfxData data = VfxData.get();
        if (name != null && data.isPresetPalette(name)) return name;
        VfxRecipe.Palette p = name == null || custom == null ? null : custom.get(name);
        // A null, unknown or unmatched name falls back to "sun", the same fallback paletteStops
        // uses, so the id and the colours it names agree.
        if (p == null) return "sun";
        String key = p.deep + p.mid + p.bright;
        // FNV-1a over the concatenated colour strings; int multiplication wraps modulo 2^32, which
        // is the arithmetic the 32-bit hash relies on.
        int h = 0x811c9dc5;
        for (int i = 0; i < key.length(); i++) h = (h ^ key.charAt(i)) * 0x01000193;
        // Masking to a long reads the hash as unsigned, so the base-36 text never carries a minus
        // sign; the "c" prefix marks it as a custom id.
        return "c" + Long.toString(h & 0xffffffffL, 36);
    }

    /** Resolve a palette name to its stops. */
    static double[][] paletteStops(String name, Map<String, VfxRecipe.Palette> custom) {
        VfxData data = VfxData.get();
        // Resolution order matches paletteId: preset first, then the custom map, then "sun".
        if (name != null && data.isPresetPalette(name)) return data.presetStops(name);
        VfxRecipe.Palette p = name == null || custom == null ? null : custom.get(name);
        if (p != null) return customStops(p.deep, p.mid, p.bright);
        return data.presetStops("sun");
    }

    /** The sprite name, with {@code _<paletteId>} appended for colour sprites only. */
    static String spriteId(String sprite, String paletteId) {
        VfxData.Sprite info = VfxData.get().spriteOf(sprite);
        // Sprites that are not flagged as colour sprites get one shared texture whatever the
        // palette, and a null paletteId also leaves the bare name.
        if (info.colour() && paletteId != null) return sprite + "_" + paletteId;
        return sprite;
    }

    // -------------------------------------------------- rasterizer
    /**
     * {@code ramp(stops, t)}: quantise to {@value #BANDS} bands, interpolate the
     * authored stops, and treat anything at or below 0.035 as fully
     * transparent. Returns {@code [r, g, b, a]}.
     */
    static int[] ramp(double[][] stops, double t) {
        // The cutoff is checked before quantising, so 0.04 passes here but 0.04 × 9 = 0.36 rounds
        // to band 0, which returns the first stop's colour, whose alpha is 0 in customStops
        // tables.
        if (t <= 0.035) return new int[]{0, 0, 0, 0};
        // Clamps to 1 and snaps to the nearest ninth, e.g. 0.62 × 9 = 5.58 rounds to 6, giving t =
        // 0.667.
        t = Math.min(1, VfxMath.round(Math.min(1, t) * BANDS) / (double) BANDS);
        for (int i = 1; i < stops.length; i++) {
            if (t <= stops[i][0]) {
                double[] a = stops[i - 1], b = stops[i];
                // Position within the bracketing pair, e.g. t = 0.667 between customStops' 0.55
                // and 0.80 stops gives f = 0.117 / 0.25 ≈ 0.47.
                double f = (t - a[0]) / (b[0] - a[0]);
                return new int[]{(int) VfxMath.round(a[1] + (b[1] - a[1]) * f),
                    (int) VfxMath.round(a[2] + (b[2] - a[2]) * f),
                    (int) VfxMath.round(a[3] + (b[3] - a[3]) * f),
                    (int) VfxMath.round(a[4] + (b[4] - a[4]) * f)};
            }
        }
        // Reached only when t lies beyond the last stop's position; that stop is returned without
        // blending.
        double[] last = stops[stops.length - 1];
        return new int[]{(int) last[1], (int) last[2], (int) last[3], (int) last[4]};
    }

    /** Lowers the alpha of the darker stops for light sprites. */
    static double[][] lightStops(double[][] stops) {
        // Builds a fresh table, so the caller's stops are left as they were.
        double[][] out = new double[stops.length][];
        for (int i = 0; i < stops.length; i++) {
            double[] s = stops[i];
            double t = s[0], a = s[4];
            // Alpha is cut to 20% below position 0.20 and to 55% below 0.40; customStops' 0.12
            // stop drops from 150 to 30, while its 0.30 stop drops from 215 to about 118.
            out[i] = new double[]{t, s[1], s[2], s[3],
                t < 0.20 ? VfxMath.round(a * 0.2) : t < 0.40 ? VfxMath.round(a * 0.55) : a};
        }
        return out;
    }

    // -------------------------------------------------- deterministic noise
    // Integer-mixing hash mapping a coordinate triple to [0, 1).
    private static double hash(double x, double y, double s) {
        // Each coordinate is weighted by a large odd constant; the sum is formed in double and
        // narrowed through long, so only its low 32 bits stay.
        int h = (int) (long) (x * 374761393 + y * 668265263 + s * 2147483647);
        // Xor-shift and multiply spread the bits so neighbouring integer coordinates get unrelated
        // values.
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Dividing by 2^32 maps the 32-bit value into the unit interval.
        return VfxMath.unsigned(h) / 4294967296.0;
    }

    /**
     * Smoothstep 3t² − 2t³ has zero slope at 0 and 1, which hides the lattice seams in value
     * noise.
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }

    /**
     * Bilinear blend of hashed corner values, weighted by the smoothed fractional position; s is
     * the seed and p the tiling period.
     */
    private static double vnoise(double x, double y, double p, double s) {
        double xi = Math.floor(x), yi = Math.floor(y);
        double xf = smooth(x - xi), yf = smooth(y - yi);
        double a = hash(pcell(xi, p), pcell(yi, p), s);
        double b = hash(pcell(xi + 1, p), pcell(yi, p), s);
        double c = hash(pcell(xi, p), pcell(yi + 1, p), s);
        double d = hash(pcell(xi + 1, p), pcell(yi + 1, p), s);
        return a + (b - a) * xf + (c - a) * yf + (a - b - c + d) * xf * yf;
    }

    /**
     * Wraps lattice coordinates modulo the period so noise repeats every p units; p = 0 leaves
     * them unwrapped.
     */
    private static double pcell(double i, double p) { return p != 0 ? VfxMath.mod(i, p) : i; }

    /**
     * Four octaves with amplitudes 0.5, 0.25, 0.125 and 0.0625 sum to 0.9375; dividing by that
     * total keeps the result in vnoise's range.
     */
    private static double fbm(double x, double y, double p, double s) {
        double v = 0, amp = 0.5, tot = 0;
        for (int o = 0; o < 4; o++) {
            // Offsetting the seed by 17 per octave keeps octaves from repeating each other.
            v += amp * vnoise(x, y, p, s + o * 17);
            tot += amp;
            x *= 2; y *= 2;
            // Doubling the period along with the coordinates keeps every octave tiling at the same
            // spatial interval.
            if (p != 0) p *= 2;
            amp *= 0.5;
        }
        return v / tot;
    }

    /**
     * Cellular noise on an n × n grid: only the 3 × 3 block of cells around the sample is
     * searched, and wrapped coordinates make the pattern tile.
     */
    private static double[] worley(double u, double v, double n, double s) {
        double x = u * n, y = v * n, xi = Math.floor(x), yi = Math.floor(y);
        // 9 exceeds any distance inside the searched block, so the first two points always replace
        // both values.
        double f1 = 9, f2 = 9;
        for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
            double cx = xi + dx, cy = yi + dy;
            // Each feature point sits in its cell's inner 0.15–0.85 square; the y offset hashes
            // the swapped coordinates with seed + 7 so it differs from x.
            double px = cx + 0.15 + 0.7 * hash(VfxMath.mod(cx, n), VfxMath.mod(cy, n), s);
            double py = cy + 0.15 + 0.7 * hash(VfxMath.mod(cy, n), VfxMath.mod(cx, n), s + 7);
            double d = VfxMath.hypot(px - x, py - y);
            if (d < f1) { f2 = f1; f1 = d; }
            else if (d < f2) f2 = d;
        }
        // Returns nearest and second-nearest distances; callers use f2 − f1, which nears 0 along
        // cell borders and draws veins.
        return new double[]{f1, f2};
    }

    private static double segDist(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay, wx = px - ax, wy = py - ay;
        double den = vx * vx + vy * vy;
        // Projection onto the segment clamped to [0, 1] so the ends act as round caps; a
        // zero-length segment uses 1 as divisor, giving t = 0 and the distance to that point.
        double t = Math.max(0, Math.min(1, (wx * vx + wy * vy) / (den == 0 ? 1 : den)));
        return VfxMath.hypot(px - (ax + vx * t), py - (ay + vy * t));
    }

    private static double polyDist(double px, double py, double[][] pts) {
        double d = 1e9;
        // Minimum over consecutive point pairs; fewer than two points leaves the 1e9 sentinel,
        // which painters treat as far away.
        for (int i = 1; i < pts.length; i++) {
            d = Math.min(d, segDist(px, py, pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1]));
        }
        return d;
    }

    /** Small integer PRNG that seeds the bolt and crack polylines deterministically. */
    private static final class Rng {
        private int st;

        Rng(double seed) {
            // The seed is narrowed to int via long, and zero is replaced by 1 so the state never
            // starts at zero.
            st = (int) (long) seed;
            if (st == 0) st = 1;
        }

        double next() {
            // Xor-shift plus multiply-add in wrapping int arithmetic; each call advances the state
            // once, so the order of calls fixes every generated shape.
            st = (st ^ st >>> 15) * -2048144777 - 1640531527;
            return VfxMath.unsigned(st) / 4294967296.0;
        }
    }

    // -------------------------------------------------- bolt
    private record Path(double[][] pts, boolean main) {}

    /**
     * Bolt geometry per level seed, filled lazily and read only through the synchronized bolts
     * method.
     */
    private static final Map<Integer, List<Path>> BOLTS = new HashMap<>();

    private static synchronized List<Path> bolts(int seed) {
        List<Path> hit = BOLTS.get(seed);
        if (hit != null) return hit;
        // Normalised coordinates: x spans 0..1 across the sprite and y spans 0..1 down it; the
        // bolt painter later scales them to 32 × 128 units.
        Rng r = new Rng(seed * 7919.0 + 13.0);
        List<Path> out = new ArrayList<>();
        List<double[]> main = new ArrayList<>();
        main.add(new double[]{0.5, 0});
        double x = 0.5;
        // Seventeen points from (0.5, 0) to y = 1, each step drifting x by up to ±0.11 and
        // clamping it to [0.15, 0.85].
        for (int i = 1; i <= 16; i++) {
            x = Math.max(0.15, Math.min(0.85, x + (r.next() - 0.5) * 0.22));
            main.add(new double[]{x, i / 16d});
        }
        out.add(new Path(main.toArray(new double[0][]), true));
        for (int b = 0; b < 3; b++) {
            // floor(r × 11) is 0..10, so branches leave from main points 2 through 12 and never
            // from the very top or bottom.
            double[] at = main.get(2 + (int) Math.floor(r.next() * 11));
            double dir = r.next() < 0.5 ? -1 : 1;
            List<double[]> br = new ArrayList<>();
            br.add(at);
            double bx = at[0], by = at[1];
            for (int i = 0; i < 5; i++) {
                // Each branch step moves 0.03–0.09 sideways and 0.03–0.06 down; x is clamped to
                // [0.02, 0.98] but y is not, so a branch can run past the bottom.
                bx += dir * (0.03 + r.next() * 0.06);
                by += 0.03 + r.next() * 0.03;
                br.add(new double[]{Math.max(0.02, Math.min(0.98, bx)), by});
            }
            out.add(new Path(br.toArray(new double[0][]), false));
        }
        BOLTS.put(seed, out);
        return out;
    }

    // -------------------------------------------------- crack
    private static double[][][] cracks;

    /**
     * One shared crack pattern, built on first call with a fixed seed, in 64-unit pixel space
     * centred at (32, 32).
     */
    private static synchronized double[][][] cracks() {
        if (cracks != null) return cracks;
        Rng r = new Rng(4242);
        List<double[][]> out = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Eleven cracks evenly spaced around the circle, each heading jittered by up to 0.4
            // radians.
            double ang = (i / 11d) * PI * 2 + r.next() * 0.4;
            double rad = 5 + r.next() * 3;
            List<double[]> pts = new ArrayList<>();
            pts.add(new double[]{32 + StrictMath.cos(ang) * rad, 32 + StrictMath.sin(ang) * rad});
            double len = 18 + r.next() * 12;
            // Starting radius is at most 8 and target length at least 18, while steps are at most
            // 5, so every crack gets at least three points.
            while (rad < len) {
                rad += 3 + r.next() * 2;
                ang += (r.next() - 0.5) * 0.5;
                pts.add(new double[]{32 + StrictMath.cos(ang) * rad, 32 + StrictMath.sin(ang) * rad});
            }
            out.add(pts.toArray(new double[0][]));
            if (r.next() < 0.6) {
                // Picks an interior point (index 1 to size − 2, valid because size is at least 3)
                // and adds a 7-unit spur at ±0.7 radians from the final heading.
                double[] at = pts.get(1 + (int) Math.floor(r.next() * (pts.size() - 2)));
                double ba = ang + (r.next() < 0.5 ? 0.7 : -0.7);
                out.add(new double[][]{at, {at[0] + StrictMath.cos(ba) * 7, at[1] + StrictMath.sin(ba) * 7}});
            }
        }
        cracks = out.toArray(new double[0][][]);
        return cracks;
    }

    // -------------------------------------------------- the painters
    private static final class Pixel {
        double value;
        /**
         * When set, it bypasses the ramp and is written as the pixel's colour.
         */
        int[] rgba; // colour-authored pixels
    }

    private static final double PI = 3.141592653589793;

    /** Paint one pixel of one frame into {@code out}. */
    private static void paint(String sprite, double u, double v, double a, int k, double[][] p, int f, Pixel out) {
        // Any case that breaks early leaves value 0 and no rgba, which ramp turns into a
        // transparent pixel.
        out.rgba = null;
        out.value = 0;
        switch (sprite) {
        case "glow" -> {
            double d = VfxMath.hypot(u * 2 - 1, v * 2 - 1);
            // Squared radial falloff fading with age: the centre gives 1.25 at a = 0, and a = 1
            // gives 0 everywhere.
            out.value = VfxMath.pow(Math.max(0, 1 - d), 2) * 1.25 * VfxMath.pow(1 - a, 1.2);
        }
        case "flare" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double d = VfxMath.hypot(x, y);
            double core = VfxMath.pow(Math.max(0, 1 - d * 2.4), 2) * 1.3;
            // Thin horizontal and vertical streaks decaying as exp(−26·distance), plus a Gaussian
            // ring of width 0.03 at radius 0.55.
            double h = StrictMath.exp(-Math.abs(y) * 26) * VfxMath.pow(Math.max(0, 1 - Math.abs(x)), 1.6);
            double vv = StrictMath.exp(-Math.abs(x) * 26) * VfxMath.pow(Math.max(0, 1 - Math.abs(y)), 1.6) * 0.75;
            double ring = StrictMath.exp(-VfxMath.pow((d - 0.55) / 0.03, 2)) * 0.35;
            out.value = (core + h + vv + ring) * (1 - a);
        }
        case "streak" -> {
            double across = StrictMath.exp(-VfxMath.pow((u * 2 - 1) * 3.2, 2));
            // Rises linearly over the first 8% of height, then decays to 0 at the bottom.
            double along = v < 0.08 ? v / 0.08 : VfxMath.pow(1 - (v - 0.08) / 0.92, 1.6);
            out.value = across * along * 1.3 * (1 - a);
        }
        case "spike" -> {
            // Half-width grows from 0.02 at the top to 0.97 at the bottom; pixels outside it stay
            // transparent, and the last sixth of the height fades out.
            double hw = 0.95 * v + 0.02;
            double x = Math.abs(u * 2 - 1);
            if (x > hw) break;
            out.value = VfxMath.pow(1 - x / hw, 0.7) * (0.55 + 0.7 * (1 - v))
                * Math.min(1, (1 - v) * 6) * (1 - a);
        }
        case "shock" -> {
            double d = VfxMath.hypot(u * 2 - 1, v * 2 - 1);
            double edge = 0.93;
            if (d > edge) break;
            // The inner falloff width shrinks from 0.235 at a = 0 to 0.035 at a = 1, thinning the
            // ring as it ages.
            double wd = 0.20 * (1 - a) + 0.035;
            double i = StrictMath.exp(-(edge - d) / wd) * 1.25 * VfxMath.pow(1 - a, 0.6);
            // Past a = 0.25, pixels whose tiling fbm falls below a threshold that grows with a are
            // dimmed to a quarter, breaking the ring apart.
            if (a > 0.25 && fbm(u * 6, v * 6, 6, 3) < (a - 0.25) * 0.9) i *= 0.25;
            out.value = i;
        }
        case "hex" -> {
            double x = Math.abs(u * 2 - 1), y = Math.abs(v * 2 - 1);
            // Hexagonal distance, so the 0.84 and 0.68 level sets are hexagons.
            double h = Math.max(x * 0.866 + y * 0.5, y);
            double ang = StrictMath.atan2(v * 2 - 1, u * 2 - 1);
            double r1 = StrictMath.exp(-VfxMath.pow((h - 0.84) / 0.035, 2)) * 1.15;
            // Splits the angle into six sectors and blanks the last 28% of each, leaving gaps in
            // the inner ring only.
            double gap = VfxMath.mod(ang / (PI * 2) * 6 + 0.25, 1) < 0.72 ? 1 : 0;
            double r2 = StrictMath.exp(-VfxMath.pow((h - 0.68) / 0.022, 2)) * 0.75 * gap;
            double fill = h < 0.84 ? 0.14 * VfxMath.pow(h / 0.84, 3) : 0;
            out.value = (r1 + r2 + fill) * VfxMath.pow(1 - a, 0.8);
        }
        case "rune" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double d = VfxMath.hypot(x, y);
            double ang = StrictMath.atan2(y, x);
            double i = StrictMath.exp(-VfxMath.pow((d - 0.94) / 0.025, 2))
                + StrictMath.exp(-VfxMath.pow((d - 0.78) / 0.02, 2)) * 0.9
                + StrictMath.exp(-VfxMath.pow((d - 0.46) / 0.02, 2)) * 0.8;
            if (d > 0.81 && d < 0.91) {
                // The band between radii 0.81 and 0.91 is cut into 28 angular cells and three
                // radial rows of 0.034; hashed cells above 0.45 light up, filling 70% of their
                // angular width.
                double cell = Math.floor(VfxMath.mod(ang / (PI * 2), 1) * 28);
                double row = Math.floor((d - 0.81) / 0.034);
                if (hash(cell, row, 5) > 0.45
                    && VfxMath.mod(ang / (PI * 2) * 28, 1) < 0.7) i += 0.75;
            }
            // Two triangles rotated by π, with vertices on radius 0.76, form a six-pointed star
            // inside the inner ring.
            if (d < 0.78) for (double off : new double[]{0, PI}) for (int n = 0; n < 3; n++) {
                double a1 = off + n * (PI * 2 / 3) - PI / 2;
                double a2 = a1 + PI * 2 / 3;
                double ld = segDist(x, y, StrictMath.cos(a1) * 0.76, StrictMath.sin(a1) * 0.76,
                    StrictMath.cos(a2) * 0.76, StrictMath.sin(a2) * 0.76);
                i += StrictMath.exp(-VfxMath.pow(ld / 0.022, 2)) * 0.8;
            }
            i += VfxMath.pow(Math.max(0, 1 - d / 0.30), 2) * 0.4;
            out.value = i * VfxMath.pow(1 - a, 0.8);
        }
        case "slash" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double r = VfxMath.hypot(x, y);
            double span = PI * 1.55, start = PI * 0.55;
            // sv is the angular position along a 1.55π arc starting at 0.55π; sv > 1 lies outside
            // the arc.
            double sv = VfxMath.mod(StrictMath.atan2(y, x) - start, PI * 2) / span;
            if (sv > 1) break;
            // The arc is revealed from the sv = 1 end over the first 22% of a; e.g. a = 0.11 gives
            // reveal 0.5, so only sv ≥ 0.5 is drawn.
            double reveal = Math.min(1, a / 0.22);
            if (sv < 1 - reveal) break;
            double big = 0.96 - (1 - sv) * 0.10;
            double t = 0.58 * VfxMath.pow(StrictMath.sin(PI * Math.min(1, sv * 1.08)), 0.75) * (0.25 + 0.75 * sv);
            double inner = big - t;
            if (r > big || r < inner || t <= 0) break;
            double q = (r - inner) / t;
            // From a = 0.32 the crescent dissolves, reaching 1 at a = 1: the inner edge is eaten
            // first, then fbm holes spread.
            double dis = Math.max(0, (a - 0.32) / 0.68);
            if (q < dis * 0.7) break;
            if (fbm(u * 9, v * 9, 0, 8) < dis * 0.8 - 0.05) break;
            double streaks = 0.65 + 0.55 * vnoise(sv * 26, q * 2.5, 0, 4);
            out.value = (0.08 + VfxMath.pow(q, 1.7)) * (0.30 + 0.95 * sv) * streaks * 1.3 * (1 - dis * 0.45);
        }
        case "bolt" -> {
            // Fixed 32 × 128 units match the normalised bolt coordinates, so distances are in
            // pixel-like units.
            double wd = 32, ht = 128;
            double px = u * wd, py = v * ht;
            double d = 1e9;
            for (Path path : bolts(k)) {
                double[][] scaled = new double[path.pts().length][];
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] = new double[]{path.pts()[i][0] * wd, path.pts()[i][1] * ht};
                }
                // Dividing branch distances by 0.6 inflates them, making branches render thinner
                // than the main path.
                d = Math.min(d, polyDist(px, py, scaled) / (path.main() ? 1 : 0.6));
            }
            out.value = (StrictMath.exp(-VfxMath.pow(d / 1.3, 2)) * 1.4 + StrictMath.exp(-d / 3.5) * 0.45);
        }
        case "pillar" -> {
            // Each frame scrolls v by 1/16 and wraps, so a 16-frame flipbook loops seamlessly.
            double vv = VfxMath.mod(v + f / 16.0, 1);
            double scroll = f / 16.0;
            double uu = u;
            double[] wo = worley(uu, vv, 5, 33);
            double e = wo[1] - wo[0];
            double vein = StrictMath.exp(-VfxMath.pow(e / 0.14, 2));
            double shimmer = fbm(VfxMath.mod(uu - scroll, 1) * 4, vv * 4, 4, 2);
            double base = 0.16 + 0.20 * shimmer * shimmer + (1 - wo[0]) * 0.08;
            // k indexes a four-entry dimming table, so this sprite's levels must be 0–3.
            out.value = (base + vein * 0.95) * (new double[]{1, 0.78, 0.55, 0.30})[k];
        }
        case "crack" -> {
            double s = 64;
            // Scales to the 64-unit space the crack polylines are built in.
            double px = u * s, py = v * s;
            double d = 1e9;
            for (double[][] path : cracks()) d = Math.min(d, polyDist(px, py, path));
            double r = VfxMath.hypot(u * 2 - 1, v * 2 - 1);
            double i = StrictMath.exp(-VfxMath.pow(d / 0.9, 2)) * 1.3
                + StrictMath.exp(-d / 2.5) * 0.4 + (r < 0.30 ? 0.16 : 0);
            out.value = i * VfxMath.pow(1 - a, 0.9);
        }
        case "swirl" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double r = VfxMath.hypot(x, y);
            if (r > 1) break;
            // Three logarithmic spiral arms; the 0.08 offset keeps the logarithm finite at the
            // centre.
            double arm = StrictMath.cos(3 * (StrictMath.atan2(y, x) + 3.2 * StrictMath.log(r + 0.08)));
            double sw = VfxMath.pow(Math.max(0, (arm - 0.15) / 0.85), 1.5);
            out.value = (sw * VfxMath.pow(1 - r, 0.7) * Math.min(1, r * 3.5) * 1.35
                + StrictMath.exp(-VfxMath.pow((r - 0.33) / 0.05, 2)) * 0.5) * (1 - a);
        }
        case "core" -> {
            double d = VfxMath.hypot(u * 2 - 1, v * 2 - 1);
            // An opaque dark disc, a rim band whose ramp input peaks at d = 0.6 (1 there, 0.5 at d
            // = 0.70), then a halo fading outward.
            if (d < 0.56) out.rgba = new int[]{6, 0, 12, 255};
            else if (d < 0.70) out.rgba = ramp(p, 1 - Math.abs(d - 0.6) * 5);
            else out.rgba = ramp(p, Math.max(0, 1 - d) * 1.2);
        }
        case "ice" -> {
            int x = (int) Math.floor(u * 32), y = (int) Math.floor(v * 32);
            // e is the pixel's distance in 32-grid cells to the nearest border and selects the
            // colour bands.
            int e = Math.min(Math.min(x, y), Math.min(31 - x, 31 - y));
            int[] c = e < 2 ? new int[]{228, 252, 255, 240}
                : e < 4 ? new int[]{110, 210, 255, 205}
                : e == 8 || e == 9 ? new int[]{175, 238, 255, 225}
                : e > 11 ? new int[]{80, 195, 250, 175}
                : new int[]{30, 150, 230, 150 + (int) Math.floor(hash(x, y, 3) * 25)};
            // Cells well above the diagonal and within 6 cells of the border become a near-white
            // highlight.
            if (x - y > 18 && e < 6) c = new int[]{255, 255, 255, 250};
            out.rgba = new int[]{c[0], c[1], c[2], (int) VfxMath.round(c[3] * (1 - a))};
        }
        case "rock" -> {
            int x = (int) Math.floor(u * 16), y = (int) Math.floor(v * 16);
            // One hashed value per 16 × 16 block chooses among three shades.
            double n = hash(x, y, 11);
            int[] shade = n < 0.33 ? new int[]{150, 46, 72}
                : n < 0.70 ? new int[]{185, 64, 86} : new int[]{215, 92, 104};
            double[] wo = worley(u, v, 3, 5);
            double heat = (1 - a) * StrictMath.exp(-VfxMath.pow((wo[1] - wo[0]) / 0.09, 2));
            if (heat > 0.12) {
                // Heat glows along Worley cell borders, fading with age, and always uses the "sun"
                // preset rather than the sprite's palette.
                int[] c = ramp(VfxData.get().presetStops("sun"), 0.35 + heat * 0.65);
                out.rgba = new int[]{c[0], c[1], c[2], 255};
            } else out.rgba = new int[]{shade[0], shade[1], shade[2], 255};
        }
        case "orb" -> {
            // The fbm period of 4 matches the ×4 scaling, so the orb texture tiles.
            double n = fbm(u * 4, v * 4, 4, 9);
            int[] c = ramp(p, 0.5 + n * 0.55);
            out.rgba = new int[]{c[0], c[1], c[2], 255};
        }
        // Gaussian profile across the width, with a slight noise flicker along v that tiles every
        // 8 units.
        case "beam" -> out.value = StrictMath.exp(-VfxMath.pow((u * 2 - 1) * 3, 2))
            * (1.15 + 0.15 * vnoise(v * 8, 0, 8, 2)) * (1 - a);
        case "blade" -> {
            double x = Math.abs(u * 2 - 1);
            double i;
            // Four vertical zones: a blade tapering to a tip over the first 14%, a wide guard at
            // 0.72–0.79, a grip striped every 1/64 of height, and a pommel.
            if (v < 0.72) {
                double hw = v < 0.14 ? 0.02 + (v / 0.14) * 0.36 : 0.38;
                if (x > hw) break;
                i = x < 0.07 ? 1.1 : 0.45 + 0.6 * VfxMath.pow(x / hw, 3);
            } else if (v < 0.79) {
                double hw = 0.95;
                if (x > hw) break;
                i = 0.95;
            } else if (v < 0.95) {
                double hw = 0.16;
                if (x > hw) break;
                i = 0.4 + (Math.floor(v * 64) % 2) * 0.15;
            } else {
                double hw = 0.26;
                if (x > hw) break;
                i = 0.9;
            }
            out.value = i * (1 - a);
        }
        case "petal" -> {
            double sv = 1 - v;
            double x = Math.abs(u * 2 - 1);
            // The half-width is the sine of π·min(1, sv^0.75), which is about 0 at both v = 0 and
            // v = 1, so the petal is pointed at both ends.
            double hw = 0.82 * StrictMath.sin(PI * Math.min(1, VfxMath.pow(sv, 0.75))) * (1 - sv * 0.25);
            if (x > hw || hw <= 0) break;
            double vein = StrictMath.exp(-VfxMath.pow(x / 0.06, 2)) * 0.5;
            out.value = (0.35 + 0.6 * VfxMath.pow(x / hw, 2) + vein) * (0.6 + 0.5 * sv) * (1 - a);
        }
        case "wing" -> {
            // Feathers fan out from a pivot on the left edge at v = 0.30, covering angles from
            // −0.35 to 1.25 radians.
            double dx = u, dy = v - 0.30;
            double r = VfxMath.hypot(dx, dy);
            double ang = StrictMath.atan2(dy, dx);
            if (ang < -0.35 || ang > 1.25) break;
            double fr = (ang + 0.35) / 1.6;
            double n = 8;
            double idx = Math.floor(fr * n), within = fr * n - idx;
            // Eight feathers, each 0.075 shorter than the previous one, with hashed jitter of
            // ±0.03.
            double len = 1.02 - idx * 0.075 + (hash(idx, 0, 4) - 0.5) * 0.06;
            if (r > len) break;
            double edge = Math.abs(within - 0.5) * 2;
            double tip = Math.max(0, (r - (len - 0.20)) / 0.20);
            double lead = 1 - fr;
            out.value = ((1 - VfxMath.pow(edge, 3)) * 0.75 + 0.3) * (0.45 + 0.55 * r)
                * (0.55 + 0.6 * lead) * (1 - tip * 0.6) * (1 - a);
        }
        case "hextile" -> {
            double x = Math.abs(u * 2 - 1), y = Math.abs(v * 2 - 1);
            // Axes swapped relative to hex, giving the other hexagon orientation; brightness rises
            // toward the 0.96 rim.
            double h = Math.max(x * 0.5 + y * 0.866, x);
            if (h > 0.96) break;
            out.value = (StrictMath.exp(-(0.96 - h) / 0.09) * 1.2 + 0.2 + 0.25 * VfxMath.pow(h, 6))
                * VfxMath.pow(1 - a, 0.9);
        }
        case "rift" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double row = Math.floor(v * 64);
            // Half-width narrows toward top and bottom and wobbles per 1/64-height row through
            // value noise.
            double hw = 0.4 * (1 - VfxMath.pow(Math.abs(y), 1.7))
                * (0.7 + 0.55 * vnoise(row * 0.7, 0, 0, 9));
            double d = hw > 0.005 ? Math.abs(x) / hw : 99;
            if (d < 0.78) {
                double st = hash(Math.floor(u * 64), row, 12);
                // Cells whose hash exceeds 0.975 become opaque near-white stars.
                if (st > 0.975) { out.rgba = new int[]{255, 245, 255, 255}; break; }
                double neb = fbm(u * 5, v * 5, 0, 13);
                // Inside the rift, the darkest third of the ramp is scaled down and pushed toward
                // purple; the edge band and outer glow use the ramp directly.
                int[] c = ramp(p, neb * 0.35);
                out.rgba = new int[]{(int) VfxMath.round(6 + c[0] * 0.25),
                    (int) VfxMath.round(c[1] * 0.2), (int) VfxMath.round(14 + c[2] * 0.3), 255};
            } else if (d < 1.0) out.rgba = ramp(p, 1 - (d - 0.78) * 1.4);
            else out.rgba = ramp(p, StrictMath.exp(-(d - 1.0) * 2.2) * 0.65);
        }
        case "eyewhite" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            // Almond outline, widest at x = 0; a 0.1-thick dark rim lines its inside.
            double hh = 0.62 * (1 - x * x);
            if (Math.abs(y) > hh) out.rgba = new int[]{0, 0, 0, 0};
            else if (Math.abs(y) > hh - 0.1) out.rgba = new int[]{40, 0, 50, 255};
            else {
                // A red vein follows a sine curve but only where |x| > 0.5, leaving the centre
                // clear.
                double vein = StrictMath.exp(-VfxMath.pow(Math.abs(y - StrictMath.sin(x * 9) * 0.15) / 0.03, 2))
                    * (Math.abs(x) > 0.5 ? 1 : 0);
                out.rgba = vein > 0.5 ? new int[]{200, 40, 60, 255} : new int[]{236, 226, 240, 255};
            }
        }
        case "iris" -> {
            double x = u * 2 - 1, y = v * 2 - 1;
            double r = VfxMath.hypot(x, y);
            if (r > 0.95) out.rgba = new int[]{0, 0, 0, 0};
            else if (Math.abs(x) < 0.13 * (1 - y * y) + 0.02) out.rgba = new int[]{5, 0, 5, 255};
            else {
                double rays = 0.85 + 0.15 * StrictMath.cos(StrictMath.atan2(y, x) * 22);
                // Twenty-two radial rays modulate brightness, and the ramp input drops by 0.3
                // beyond radius 0.85 to darken the rim.
                int[] c = ramp(p, (0.35 + 0.65 * (1 - r)) * rays + (r > 0.85 ? -0.3 : 0));
                out.rgba = new int[]{c[0], c[1], c[2], 255};
            }
        }
        // Every sprite name handled by VfxData must have a case here, or painting throws.
        default -> throw new IllegalArgumentException("No painter for VFX sprite " + sprite);
        }
    }

    /**
     * A level's age fraction, the amount every painter is handed for level {@code k}.
     */
    static double levelAmount(VfxData.Sprite info, int k) {
        // A single-level sprite always paints at amount 0.
        if (info.levels() == 1) return 0;
        // Age sprites reach 1 on their last level; others never do. With 4 levels, age gives 0,
        // 1/3, 2/3, 1 and non-age gives 0, 0.25, 0.5, 0.75.
        return info.age() ? (double) k / (info.levels() - 1) : (double) k / info.levels();
    }

    /** Paint one sprite level into RGBA bytes across every frame. */
    static byte[] paint(String sprite, double[][] ramped, int k) {
        VfxData.Sprite info = VfxData.get().spriteOf(sprite);
        // Light sprites get dimmed dark stops, and colour painters that call ramp receive these
        // same dimmed stops.
        double[][] stops = info.light() ? lightStops(ramped) : ramped;
        int wd = info.w(), ht = info.h(), frames = info.frames();
        double a = levelAmount(info, k);
        // Frames are stacked vertically, four bytes per pixel, so the array length is width ×
        // height × frames × 4.
        byte[] rgba = new byte[wd * ht * frames * 4];
        Pixel p = new Pixel();
        for (int f = 0; f < frames; f++) {
            for (int y = 0; y < ht; y++) {
                for (int x = 0; x < wd; x++) {
                    // Samples pixel centres, so u and v never reach exactly 0 or 1.
                    paint(sprite, (x + 0.5) / wd, (y + 0.5) / ht, a, k, stops, f, p);
                    int[] c = p.rgba != null ? p.rgba : ramp(stops, p.value);
                    // Row-major offset, e.g. for a 32 × 32 sprite, frame 1, row 0, column 0 starts
                    // at 32 × 32 × 4 = 4096.
                    int at = ((f * ht + y) * wd + x) * 4;
                    // Clamping first stops out-of-range channels from wrapping on the byte cast
                    // (300 would become 44); values above 127 are stored as negative Java bytes
                    // with the same bits.
                    for (int i = 0; i < 4; i++) rgba[at + i] = (byte) Math.max(0, Math.min(255, c[i]));
                }
            }
        }
        return rgba;
    }
}
