package ai.resourcepack.engine.core.scoreboard;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.ScoreboardInfo;
import ai.resourcepack.engine.core.font.GlyphAllocator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Reads scoreboard definitions into {@link Board}s, each with its {@link ScoreboardInfo}, its
 * background panel and the alignment of its lines.
 *
 * <p>At most fifteen lines are kept: the game draws no more.
 */
public final class ScoreboardDefinitions {

    /** The most lines the game draws. */
    public static final int MAX_LINES = 15;

    private ScoreboardDefinitions() {
    }

    // ------------------------------------------------------------------ model

    /**
     * One scoreboard: its metadata, the panel drawn behind it, and where its glyphs start.
     *
     * @param info      the definition
     * @param panel     its background, or {@code null} when it has none
     * @param codepoint the first glyph of its background, or {@code 0} when it has none
     * @param aligns    the alignment of each line, parallel to its lines
     * @param minWidth  the narrowest its content may be, in pixels
     */
    public record Board(ScoreboardInfo info, ScoreboardPanel panel, int codepoint,
                        List<ScoreboardLayout.Align> aligns, int minWidth) {
    }

    /** The outcome of parsing: every board, and everything that was wrong along the way. */
    public static final class Result {
        private final Map<ContentId, Board> boards;
        private final List<Diagnostic> diagnostics;

        Result(Map<ContentId, Board> boards, List<Diagnostic> diagnostics) {
            this.boards = boards;
            this.diagnostics = diagnostics;
        }

        /** Every board, by id. */
        public Map<ContentId, Board> boards() {
            return boards;
        }

        /** What was wrong. */
        public List<Diagnostic> diagnostics() {
            return diagnostics;
        }
    }

    // ------------------------------------------------------------------ parsing

    /**
     * Parses every scoreboard in the report.
     *
     * @param report what was loaded
     * @return the boards and the diagnostics, never {@code null}
     */
    public static Result parse(LoadReport report) {
        Map<ContentId, Board> boards = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // A null report gives an empty result, never null.
        if (report == null) {
            return new Result(Map.of(), List.of());
        }

        // Glyphs are allocated for every board before any is parsed.
        java.util.Map<ContentId, Integer> codepoints = GlyphAllocator.allocate(report);
        for (ContentDefinition definition : report.definitions(ContentKind.SCOREBOARD)) {
            DefinitionNode body = definition.body();
            String origin = definition.origin();
            String where = definition.id().path();

            // A line is a string or a map of text and align.
            List<String> lines = new ArrayList<>();
            List<ScoreboardLayout.Align> aligns = new ArrayList<>();
            // readLines adds to lines and aligns together, or to neither. The two stay the same
            // length, so the cut below can take the same sublist of both.
            readLines(body.raw("lines"), lines, aligns, origin, where, diagnostics);
            if (lines.isEmpty()) {
                diagnostics.add(Diagnostic.error(origin, where,
                        "lines: has nothing in it, so there is no scoreboard to show."));
                // A board with no lines is left out of the result entirely.
                continue;
            }
            if (lines.size() > MAX_LINES) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "lines: has " + lines.size()
                                + ", and the game draws " + MAX_LINES + ". The rest are left off."));
                // The sublists are copied so the kept lines are not views over the longer lists.
                lines = new ArrayList<>(lines.subList(0, MAX_LINES));
                aligns = new ArrayList<>(aligns.subList(0, MAX_LINES));
            }

            ScoreboardPanel panel = panel(body, lines.size(), origin, where, diagnostics);
            // Glyphs are shared across icons, screens, HUDs and scoreboards, so a board can miss
            // out when the area runs out. It then keeps its lines but loses its panel.
            Integer codepoint = codepoints.get(definition.id());
            if (panel != null && codepoint == null) {
                diagnostics.add(Diagnostic.error(origin, where,
                        "There is no room left in the Private Use Area for its background, "
                                + "across icons, screens, HUDs and scoreboards together. "
                                + "It is shown without one."));
                panel = null;
            }

            // Out-of-range values fall back to 20 with a warning rather than being clamped, so 0
            // and 5000 both become 20.
            int update = body.integer("update").orElse(20);
            if (update < 1 || update > 1200) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "update: " + update + " is outside 1 to 1200 ticks. Using 20."));
                update = 20;
            }

            ScoreboardInfo info = ScoreboardInfo.of(
                    definition.id(),
                    body.string("title").orElse(""),
                    lines,
                    panel != null,
                    update,
                    body.bool("auto").orElse(Boolean.TRUE),
                    body.strings("worlds"),
                    body.string("permission").orElse(null),
                    body.integer("priority").orElse(0));

            // Codepoint 0 marks a board without a panel. Width is clamped to 0..400 without a
            // warning, unlike update.
            boards.put(definition.id(), new Board(info, panel,
                    codepoint == null || panel == null ? 0 : codepoint,
                    List.copyOf(aligns),
                    Math.max(0, Math.min(400, body.integer("width").orElse(0)))));
        }
        // Map.copyOf drops the LinkedHashMap's insertion order, so callers that need a stable
        // order sort the boards themselves.
        return new Result(Map.copyOf(boards), List.copyOf(diagnostics));
    }

    /**
     * Reads each entry of {@code lines}: a string, or a map of {@code text} and {@code align}. A
     * single value is one line, a missing entry an empty one, and a nested list is skipped with a
     * warning.
     */
    private static void readLines(Object raw, List<String> lines, List<ScoreboardLayout.Align> aligns,
                                  String origin, String where, List<Diagnostic> diagnostics) {
        if (raw == null) {
            return;
        }
        // A single value, not in a list, is read as one line.
        List<?> entries = raw instanceof List<?> list ? list : List.of(raw);
        for (Object entry : entries) {
            if (entry instanceof Map<?, ?> line) {
                DefinitionNode node = DefinitionNode.of(line);
                lines.add(node.string("text").orElse(""));
                aligns.add(align(node.string("align").orElse("left"), origin, where, diagnostics));
                continue;
            }
            // A skipped list adds neither a line nor an alignment.
            if (entry instanceof List<?>) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "A line is text, or text: and align:. A list was skipped."));
                continue;
            }
            // Other values become their string form, and a null entry is a blank line.
            lines.add(entry == null ? "" : entry.toString());
            aligns.add(ScoreboardLayout.Align.LEFT);
        }
    }

    /** An alignment name, left by default. Anything unknown is warned about, then left. */
    private static ScoreboardLayout.Align align(String written, String origin, String where,
                                                List<Diagnostic> diagnostics) {
        // Case and surrounding spaces are ignored, so " Centre " reads as center.
        return switch (written.trim().toLowerCase(Locale.ROOT)) {
            case "left" -> ScoreboardLayout.Align.LEFT;
            case "center", "centre", "middle" -> ScoreboardLayout.Align.CENTER;
            case "right" -> ScoreboardLayout.Align.RIGHT;
            default -> {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "align: " + written + " is not left, center or right. Using left."));
                yield ScoreboardLayout.Align.LEFT;
            }
        };
    }

    /**
     * The panel behind the sidebar, or {@code null} for a bare one.
     *
     * <p>No {@code background}, {@code false} or {@code none} asks for no panel. {@code true} or a
     * mapping is read as a panel, and any other value is taken as its colour.
     */
    private static ScoreboardPanel panel(DefinitionNode body, int lines, String origin, String where,
                                         List<Diagnostic> diagnostics) {
        Object raw = body.raw("background");
        // Matching here is exact, so "None" or "FALSE" is not in this list and is read as a
        // colour.
        if (raw == null || Boolean.FALSE.equals(raw)
                || "none".equals(raw) || "false".equals(raw)) {
            return null;
        }

        ScoreboardPanel.Builder builder = ScoreboardPanel.builder().lines(lines);
        // A mapping or true reads the background node, and when there is no node every default
        // applies. Any other value, such as "#202030", is taken as the colour alone.
        DefinitionNode node = raw instanceof Map || Boolean.TRUE.equals(raw) || "true".equals(raw)
                ? body.node("background").orElse(DefinitionNode.empty())
                : DefinitionNode.of(Map.of("color", raw.toString()));

        Optional<String> colour = node.string("color").or(() -> node.string("colour"));
        // Example: the default 78 gives alpha round(78 × 2.55) = 199, which is 0xC7.
        int opacity = percent(node, "opacity", 78, origin, where, diagnostics);
        // Six hex digits take their alpha from the opacity; eight carry their own.
        builder.fill(argb(colour.orElse("#10121a"), opacity, "color", origin, where, diagnostics));

        builder.radius(clamp(node.integer("radius").orElse(3), 0, 16));

        Optional<String> border = node.string("border");
        if (border.isPresent()) {
            builder.border(argb(border.get(),
                            percent(node, "border-opacity", 100, origin, where, diagnostics),
                            "border", origin, where, diagnostics),
                    clamp(node.integer("border-width").orElse(1), 1, 8));
        }

        Optional<String> header = node.string("header");
        if (header.isPresent()) {
            // Unless it is set, the header is at least 90% opaque, or as opaque as the fill when
            // that is higher.
            builder.header(argb(header.get(),
                            percent(node, "header-opacity", Math.max(opacity, 90),
                                    origin, where, diagnostics),
                            "header", origin, where, diagnostics));
        }

        // An optional stripe, full strength unless stripe-opacity says otherwise.
        Optional<String> stripe = node.string("stripe");
        if (stripe.isPresent()) {
            builder.stripe(argb(stripe.get(),
                            percent(node, "stripe-opacity", 100, origin, where, diagnostics),
                            "stripe", origin, where, diagnostics),
                    clamp(node.integer("stripe-width").orElse(2), 1, 16));
        }

        // One value is every side, two are top/bottom and left/right, four are each side; any
        // other count keeps the default.
        int[] padding = sides(node, "padding", 5, 0, 32);
        builder.padding(padding[0], padding[1], padding[2], padding[3]);

        // A texture under textures/gui, sliced at its edges. The slice list is read like padding.
        Optional<String> texture = node.string("texture");
        if (texture.isPresent()) {
            String file = texture.get().trim();
            if (file.toLowerCase(Locale.ROOT).endsWith(".png")) {
                file = file.substring(0, file.length() - 4);
            }
            // Slice defaults to 4 on every side and is clamped to 0..64.
            int[] slice = sides(node, "slice", 4, 0, 64);
            builder.texture(file, slice[0], slice[1], slice[2], slice[3]);
        }

        ScoreboardPanel panel = builder.build();
        // The height comes from the lines and padding together, so it is checked after build. An
        // over-tall panel is dropped, not shrunk.
        if (panel.height() > 256) {
            diagnostics.add(Diagnostic.error(origin, where,
                    "Its background would be " + panel.height() + " pixels tall, and a font glyph "
                            + "can be 256 at most. Use less padding. It is shown without one."));
            return null;
        }
        return panel;
    }

    /** {@code padding: 5} or {@code padding: [0, 14]}, read the way CSS reads it. */
    private static int[] sides(DefinitionNode node, String key, int fallback, int min, int max) {
        List<String> raw = node.strings(key);
        int[] out = new int[raw.size()];
        int len = 0;
        for (String value : raw) {
            try {
                // Decimals are rounded before clamping, so 4.5 gives 5.
                out[len++] = clamp((int) Math.round(Double.parseDouble(value.trim())), min, max);
            } catch (NumberFormatException ignored) {
                // The slot is still counted, as 0.
            }
        }
        // The count includes values that failed to parse. Zero or three values fall back to the
        // default, and four or more use the first four, in the CSS order. Example: [0, 14] gives
        // {0, 14, 0, 14}.
        return switch (len) {
            case 1 -> new int[]{out[0], out[0], out[0], out[0]};
            case 2 -> new int[]{out[0], out[1], out[0], out[1]};
            case 0, 3 -> new int[]{fallback, fallback, fallback, fallback};
            default -> new int[]{out[0], out[1], out[2], out[3]};
        };
    }

    /** A 0 to 100 field, with a warning naming the bad value instead of silently correcting it. */
    private static int percent(DefinitionNode node, String key, int fallback, String origin,
                               String where, List<Diagnostic> diagnostics) {
        Optional<Double> written = node.decimal(key);
        if (written.isEmpty()) {
            return fallback;
        }
        double value = written.get();
        // NaN and infinities are rejected along with out-of-range values. In-range decimals are
        // rounded, so 12.5 gives 13.
        if (!Double.isFinite(value) || value < 0 || value > 100) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    key + ": " + written.get() + " is not a percentage from 0 to 100. Using "
                            + fallback + "."));
            return fallback;
        }
        return (int) Math.round(value);
    }

    /**
     * A colour like {@code #10121a} with the opacity as its alpha, or {@code #RRGGBBAA} with its
     * own, as one ARGB.
     */
    static int argb(String written, int opacity, String key, String origin, String where,
                    List<Diagnostic> diagnostics) {
        String hex = written.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            // With six digits the alpha comes from the opacity. Example: opacity 100 gives 255, so
            // #10121a becomes 0xFF10121A.
            if (hex.length() == 6) {
                return ((int) Math.round(opacity * 2.55)) << 24 | Integer.parseInt(hex, 16);
            }
            if (hex.length() == 8) {
                // Eight digits are parsed as a long because values from 80000000 up overflow
                // Integer.parseInt. The last byte moves to the top: #10121aCC becomes 0xCC10121A.
                long rgba = Long.parseLong(hex, 16);
                return (int) ((rgba & 0xFF) << 24 | (rgba >>> 8));
            }
        } catch (NumberFormatException ignored) {
            // Reported below, against the value that was written.
        }
        diagnostics.add(Diagnostic.warning(origin, where,
                key + ": " + written + " is not a colour like #10121a. Using black."));
        // A bad colour becomes black at the given opacity, not transparent.
        return ((int) Math.round(opacity * 2.55)) << 24;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
