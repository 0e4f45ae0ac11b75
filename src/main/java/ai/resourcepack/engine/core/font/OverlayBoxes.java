package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.OverlayInfo;

import java.util.List;

/**
 * Where a set of boxes puts itself. It is a function of ink widths and
 * visibility alone.
 */
final class OverlayBoxes {

  private OverlayBoxes() {}

  /**
   * Starts are boxed so that runs no box places stay null.
   */
  record Layout(Integer[] starts, int[] left, int[] width, boolean[] shown) {}

  /**
   * @param ink  rendered width per run; negative widths count as 0
   * @param drawn whether a run draws this frame
   * @return the run starts and every box's left edge and width, shown or not,
   *     so a caller drawing a single box reads the one it asked for
   */
  static Layout layout(List<OverlayInfo.Box> boxes, int[] ink, boolean[] drawn) {
    int n = boxes.size();
    Layout out = new Layout(new Integer[ink.length], new int[n], new int[n], new boolean[n]);
    int[] content = new int[n];
    int[] state = new int[n];
    // Only boxes no other box holds are placed from their own anchor; the
    // rest are placed by their parent.
    boolean[] child = new boolean[n];
    for (OverlayInfo.Box box : boxes) {
      for (OverlayInfo.Box.Item item : box.items()) {
        // Box indexes out of range are ignored here and in measuring.
        if (item.box() >= 0 && item.box() < n) child[item.box()] = true;
      }
    }
    // Every box is measured before any is placed, because placing reads the widths of nested
    // boxes.
    for (int b = 0; b < n; b++) measure(b, boxes, ink, drawn, out, content, state);
    for (int b = 0; b < n; b++) {
      if (child[b] || !out.shown()[b]) continue;
      OverlayInfo.Box box = boxes.get(b);
      // Example: x 100, pivot 0.5, width 40 gives a left edge of 80.
      place(b, box.x() - (int) Math.round(box.pivot() * out.width()[b]),
          boxes, ink, drawn, out, content, new boolean[n]);
    }
    return out;
  }

  /**
   * Sizes a box, measuring nested boxes first. The state marks a box in
   * progress (1) or done (2), so a box nested in itself counts as absent.
   */
  private static void measure(
      int b, List<OverlayInfo.Box> boxes, int[] ink, boolean[] drawn, Layout out, int[] content, int[] state) {
    // A box still in progress returns here, so a cycle ends, and itemWidth then treats it as
    // absent.
    if (state[b] != 0) return;
    state[b] = 1;
    OverlayInfo.Box box = boxes.get(b);
    int count = 0;
    int along = 0;
    int across = 0;
    for (OverlayInfo.Box.Item item : box.items()) {
      int w = itemWidth(item, boxes, ink, drawn, out, content, state);
      if (w < 0) continue;
      count++;
      along += w;
      across = Math.max(across, w);
    }
    // Example: a row of widths 10 and 20 with gap 2 holds 32; pad 3 makes the width 38 unless min
    // is larger.
    content[b] = box.row() ? along + box.gap() * Math.max(0, count - 1) : across;
    out.width()[b] = Math.max(box.min(), content[b] + 2 * box.pad());
    // A box with nothing visible is hidden, but its width is still kept.
    out.shown()[b] = count > 0;
    state[b] = 2;
  }

  /** An item's width, or -1 if it shows nothing; a nested box is measured before it is read. */
  private static int itemWidth(
      OverlayInfo.Box.Item item, List<OverlayInfo.Box> boxes, int[] ink, boolean[] drawn, Layout out, int[] content, int[] state) {
    if (item.box() >= 0) {
      if (item.box() >= boxes.size()) return -1;
      measure(item.box(), boxes, ink, drawn, out, content, state);
      return state[item.box()] == 2 && out.shown()[item.box()] ? out.width()[item.box()] : -1;
    }
    int widest = -1;
    for (int run : item.runs()) {
      if (run < 0 || run >= ink.length || !drawn[run]) continue;
      widest = Math.max(widest, Math.max(0, ink[run]));
    }
    return widest;
  }

  private static int measuredWidth(
      OverlayInfo.Box.Item item, int boxes, int[] ink, boolean[] drawn, Layout out) {
    if (item.box() >= 0) {
      return item.box() < boxes && out.shown()[item.box()] ? out.width()[item.box()] : -1;
    }
    int widest = -1;
    for (int run : item.runs()) {
      if (run < 0 || run >= ink.length || !drawn[run]) continue;
      widest = Math.max(widest, Math.max(0, ink[run]));
    }
    return widest;
  }

  /** Puts a box at its left edge and its items, nested boxes included, inside it. */
  private static void place(
      int b, int left, List<OverlayInfo.Box> boxes, int[] ink, boolean[] drawn, Layout out, int[] content, boolean[] placed) {
    if (placed[b]) return;
    placed[b] = true;
    out.left()[b] = left;
    OverlayInfo.Box box = boxes.get(b);
    int inner = out.width()[b] - 2 * box.pad();
    // In a row the whole run of items is shifted by align; example: inner 50, content 30, align
    // 0.5 shifts it by 10.
    int cursor = left + box.pad() + (box.row() ? (int) Math.round(box.align() * (inner - content[b])) : 0);
    for (OverlayInfo.Box.Item item : box.items()) {
      int w = measuredWidth(item, boxes.size(), ink, drawn, out);
      if (w < 0) continue;
      // In a column each item is aligned on its own across the inner width.
      int at = box.row() ? cursor : left + box.pad() + (int) Math.round(box.align() * (inner - w));
      if (item.box() >= 0) {
        place(item.box(), at, boxes, ink, drawn, out, content, placed);
      } else {
        for (int run : item.runs()) {
          // A run listed in several items keeps the position from the last one placed.
          if (run >= 0 && run < ink.length) out.starts()[run] = at;
        }
      }
      cursor += w + box.gap();
    }
  }
}
