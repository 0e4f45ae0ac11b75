package ai.resourcepack.engine.core.font;

import java.util.Map;

/**
 * How wide legacy text draws in the default font, in pixels: each character's advance, one more
 * for a bold one, the room glyphs of {@link Overlays} and the icons' own widths. Colour and format
 * codes take no room.
 */
public final class TextWidth {

  /** The width of every icon glyph, by character; replaced whole when the icons load. */
  private static volatile Map<Integer, Integer> glyphs = Map.of();

  private TextWidth() {}

  static void glyphs(Map<Integer, Integer> widths) {
    glyphs = Map.copyOf(widths);
  }

  public static int of(String legacyText) {
    if (legacyText == null) return 0;
    int width = 0;
    boolean bold = false;
    for (int i = 0; i < legacyText.length(); ) {
      int cp = legacyText.codePointAt(i);
      if (cp == '\u00A7' && i + 1 < legacyText.length()) {
        char code = Character.toLowerCase(legacyText.charAt(i + 1));
        // A colour (or reset) ends bold, as it ends every format.
        if (code == 'l') bold = true;
        else if ("0123456789abcdefrx".indexOf(code) >= 0) bold = false;
        i += 2;
        continue;
      }
      i += Character.charCount(cp);
      if (Overlays.is(cp)) {
        width += Overlays.advance(cp);
        continue;
      }
      Integer glyph = glyphs.get(cp);
      width += (glyph != null ? glyph : vanilla(cp)) + (bold ? 1 : 0);
    }
    return width;
  }

  /** A character's advance in the game's default font, the one-pixel gap after it included. */
  private static int vanilla(int cp) {
    return switch (cp) {
      case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
      case '`', 'l' -> 3;
      case ' ', 'I', 't', '[', ']' -> 4;
      case '"', '(', ')', '*', '<', '>', 'f', 'k', '{', '}' -> 5;
      case '@', '~' -> 7;
      default -> 6;
    };
  }
}
