package ai.resourcepack.engine.core.font;

/**
 * Room in text, as glyphs of the default font that draw nothing and move the pen on or back by a
 * power of two of pixels. Any width is a sum of them, so text can be placed to the pixel.
 */
public final class Overlays {

  /** Glyph {@code SPACE + b} moves the pen right by 2^b, for b from 0 to 8 (1 to 256). */
  static final int SPACE = 0xF8E0;

  /** Glyph {@code BACK + b} moves the pen left by 2^b. */
  static final int BACK = 0xF8F0;

  static final int STEPS = 9;

  private Overlays() {}

  /** The room of {@code px} pixels; a negative width moves the pen left instead. */
  public static String space(int px) {
    return px < 0 ? glyphs(BACK, -px) : glyphs(SPACE, px);
  }

  /** Moves the pen left by {@code px} pixels; a negative width moves it right instead. */
  public static String shift(int px) {
    return space(-px);
  }

  private static String glyphs(int first, int px) {
    StringBuilder out = new StringBuilder();
    // Largest first; above 511 the 256 glyph repeats. For example 300 is 256+32+8+4.
    for (int bit = STEPS - 1; bit >= 0; bit--) {
      for (int step = 1 << bit; px >= step; px -= step) out.append((char) (first + bit));
    }
    return out.toString();
  }

  /** How far one of these glyphs moves the pen, or 0 for any other character. */
  static int advance(int codepoint) {
    if (codepoint >= SPACE && codepoint < SPACE + STEPS) return 1 << (codepoint - SPACE);
    if (codepoint >= BACK && codepoint < BACK + STEPS) return -(1 << (codepoint - BACK));
    return 0;
  }

  /** Whether the character is one of these glyphs. */
  static boolean is(int codepoint) {
    return advance(codepoint) != 0;
  }

  /** The font provider that gives the glyphs their advances, as JSON. */
  static String provider() {
    StringBuilder out = new StringBuilder("{\"type\":\"space\",\"advances\":{");
    for (int bit = 0; bit < STEPS; bit++) {
      if (bit > 0) out.append(',');
      out.append(String.format("\"\\u%04X\":%d,\"\\u%04X\":%d", SPACE + bit, 1 << bit, BACK + bit, -(1 << bit)));
    }
    return out.append("}}").toString();
  }
}
