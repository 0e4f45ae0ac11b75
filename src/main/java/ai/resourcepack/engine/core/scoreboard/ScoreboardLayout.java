package ai.resourcepack.engine.core.scoreboard;

import ai.resourcepack.engine.core.font.Overlays;
import ai.resourcepack.engine.core.font.TextWidth;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a scoreboard's lines and, when it has a panel, the title that draws the panel behind
 * them.
 */
public final class ScoreboardLayout {

    private ScoreboardLayout() {
    }

    /** Where a line sits in the room beside the widest line. */
    public enum Align { LEFT, CENTER, RIGHT }

    /** The title to show, the lines indented to their alignment, and the content width in pixels. */
    public record Composed(String title, List<String> lines, int width) {
    }

    // ------------------------------------------------------------------ lines

    /**
     * Measures and indents the board's lines, and draws its panel into the title when it has one.
     *
     * @param panel     its background, or {@code null} for none
     * @param codepoint the first of the panel's glyphs
     * @param title     the board's title, as written
     * @param lines     the board's lines, as written, one per entry
     * @param aligns    where each line sits; a missing entry means left
     * @param minWidth  the narrowest the lines' room may be, in pixels
     * @param numbers   whether the score column is shown
     */
    public static Composed compose(ScoreboardPanel panel, int codepoint, String title, List<String> lines,
                                   List<Align> aligns, int minWidth, boolean numbers) {
        int titleWidth = TextWidth.of(title);
        int[] lineWidths = new int[lines.size()];
        int widest = 0;
        // With numbers shown, the score column is as wide as the widest ": n".
        int score = 0;
        for (int i = 0; i < lines.size(); i++) {
            lineWidths[i] = TextWidth.of(lines.get(i));
            widest = Math.max(widest, lineWidths[i]);
            if (numbers) {
                // Scores count down from lines.size() - 1 on the top line to 0 at the bottom.
                // Example: three lines measure ": 2", ": 1" and ": 0".
                score = Math.max(score, TextWidth.of(": " + (lines.size() - 1 - i)));
            }
        }

        // The room for lines is the widest line, or the title less the score column it may reach
        // over, and never under the minimum.
        int room = Math.max(Math.max(widest, titleWidth - score), minWidth);
        int extra = panel == null ? 0 : panel.extraRight();
        int width = room + score + extra;
        if (panel != null) {
            // A panel has a narrowest width; the difference is given to the lines' room.
            int more = panel.narrowest() - width;
            if (more > 0) {
                room += more;
                width += more;
            }
        }

        List<String> out = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            // A missing or null alignment means left.
            Align align = i < aligns.size() && aligns.get(i) != null ? aligns.get(i) : Align.LEFT;
            int spare = room - lineWidths[i];
            // room is never below any line's width, so spare is never negative. Centring rounds
            // down, so an odd spare leaves the extra pixel on the right.
            int indent = align == Align.CENTER ? spare / 2 : align == Align.RIGHT ? spare : 0;
            String line = lines.get(i);
            out.add(indent > 0 ? Overlays.space(indent) + line : line);
        }

        if (panel == null) {
            return new Composed(title, List.copyOf(out), width);
        }
        return new Composed(titled(panel, codepoint, title, titleWidth, width), List.copyOf(out), width);
    }

    /**
     * The title row, with the panel's glyphs drawn in front of it.
     *
     * @param panel      what it is drawn on
     * @param codepoint  the first of the panel's glyphs
     * @param title      the title, as written
     * @param titleWidth the title's width, in pixels
     * @param width      the content width, in pixels
     */
    private static String titled(ScoreboardPanel panel, int codepoint, String title, int titleWidth,
                                 int width) {
        // §f sets white so the glyphs keep their own colours.
        StringBuilder out = new StringBuilder("§f");
        int start = panel.outLeft() + ScoreboardPanel.BOX_SIDE;
        out.append(Overlays.shift(start));

        // The run of middle pieces between the two caps.
        int middle = panel.widthFor(width) - panel.leftWidth() - panel.rightWidth();

        piece(out, codepoint + ScoreboardPanel.LEFT);
        // Largest pieces first.
        for (int index = 7; index >= 0; index--) {
            int advance = ScoreboardPanel.middleWidth(index);
            while (middle >= advance) {
                piece(out, codepoint + ScoreboardPanel.FIRST_MIDDLE + index);
                middle -= advance;
            }
        }
        piece(out, codepoint + ScoreboardPanel.RIGHT);

        // Shift back and centre the title in the width left of the panel's right overhang.
        int cursor = width + ScoreboardPanel.BOX_SIDE;
        int fill = width - panel.extraRight();
        // Example: width 100, extraRight 4 and a title of 40 give fill 96, at 28 and 32 pixels of
        // padding, so the row ends at exactly width.
        int at = Math.max(0, (fill - titleWidth) / 2);
        out.append(Overlays.shift(cursor - at));

        if (!title.isEmpty()) {
            // §r clears the §f before the title's own formatting.
            out.append("§r").append(title);
        }
        // Pad out to the full width after the title.
        out.append("§r").append(Overlays.space(width - at - titleWidth));
        return out.toString();
    }

    private static void piece(StringBuilder out, int codepoint) {
        // Each piece is followed by a one pixel shift.
        out.appendCodePoint(codepoint).append(Overlays.shift(1));
    }
}
