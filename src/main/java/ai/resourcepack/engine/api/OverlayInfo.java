package ai.resourcepack.engine.api;

import java.util.List;

/**
 * A registered overlay, read from {@link Overlays#info(ContentId)}: runs of text drawn across the
 * top of the screen, and the boxes that place them side by side or one above the other.
 *
 * @param id        the content id
 * @param name      the name it is shown by
 * @param automatic whether it shows to every player who joins
 * @param runs      the runs of text, in the order the boxes name them
 * @param boxes     the boxes, in the order their items name them
 */
public record OverlayInfo(ContentId id, String name, boolean automatic, List<Run> runs, List<Box> boxes) {

    /**
     * One run of text: {@code {key}} placeholders are filled per player, and a run with one left
     * unfilled is not drawn.
     *
     * @param text the text, colours and icons included
     * @param x    where it starts, in pixels from the middle of the screen, when no box places it
     */
    public record Run(String text, int x) {
    }

    /**
     * A box holding runs and other boxes, in a row or a column.
     *
     * @param x     where its pivot sits, in pixels from the middle of the screen
     * @param pivot the share of its width left of {@code x}: 0 its left edge, 0.5 its middle
     * @param row   {@code true} to put its items side by side, {@code false} to stack them
     * @param gap   the pixels between two items of a row
     * @param pad   the pixels inside each side
     * @param min   the narrowest it is, in pixels
     * @param align where the items sit in spare room: 0 left, 0.5 middle, 1 right
     * @param items its items, in order
     */
    public record Box(int x, double pivot, boolean row, int gap, int pad, int min, double align,
                      List<Item> items) {

        /**
         * One item: a box, or runs that take the same place (the widest drawn one sizes it).
         *
         * @param box  the index of the box it is, or -1 for runs
         * @param runs the indexes of its runs
         */
        public record Item(int box, List<Integer> runs) {
        }
    }
}
