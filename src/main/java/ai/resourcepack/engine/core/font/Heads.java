package ai.resourcepack.engine.core.font;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Player heads drawn inline in text.
 *
 * <p>A head travels through plain text as a carrier made of noncharacters,
 * the key, the profile JSON and a colour, and a pass before each sink turns
 * it into the component that draws the head.
 */
public final class Heads {

  /**
   * A carrier reads OPEN, KEY, profile JSON, SPLIT, lower-case colour, CLOSE.
   */
  static final char OPEN = 0xfff9;
  static final char SPLIT = 0xfffa;
  static final char CLOSE = 0xfffb;

  /**
   * Tags carriers so an ordinary text that happens to hold noncharacters is
   * told from a head this plugin wrote.
   */
  static final String KEY = newKey();

  /** The advance a face takes, and the room left in its place when it cannot draw. */
  static final int WIDTH = 8;

  private Heads() {}

  private static String newKey() {
    // Twelve random lowercase letters, fixed once when the class loads.
    SecureRandom random = new SecureRandom();
    StringBuilder key = new StringBuilder(12);
    for (int i = 0; i < 12; i++) key.append((char) ('a' + random.nextInt(26)));
    return key.toString();
  }

  /**
   * The carrier for a head of the given profile (a JSON string or object)
   * in the given {@code #rrggbb} colour.
   */
  public static String token(String player, String color) {
    String stripped = player == null ? "" : player.strip();
    // Only a JSON string or object gets past this first-character check; numbers, arrays and bare
    // words fail before parsing.
    if (!stripped.startsWith("\"") && !stripped.startsWith("{")) {
      throw new IllegalArgumentException("not a profile: " + player);
    }
    JsonElement profile;
    try {
      profile = JsonParser.parseString(stripped);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("not a profile: " + player, e);
    }
    // The parsed type is checked again, because the first character alone does not prove what was
    // parsed.
    if (!profile.isJsonObject() && !(profile.isJsonPrimitive() && profile.getAsJsonPrimitive().isString())) {
      throw new IllegalArgumentException("not a profile: " + player);
    }
    if (color == null || !color.matches("#[0-9a-fA-F]{6}")) {
      throw new IllegalArgumentException("not a colour: " + color);
    }
    String json = profile.toString();
    // A marker inside the profile would cut the carrier short when it is read back.
    if (json.indexOf(OPEN) >= 0 || json.indexOf(SPLIT) >= 0 || json.indexOf(CLOSE) >= 0) {
      throw new IllegalArgumentException("not a profile: " + player);
    }
    // For example, "#AABBCC" is stored as "#aabbcc".
    return OPEN + KEY + json + SPLIT + color.toLowerCase(Locale.ROOT) + CLOSE;
  }

  static boolean has(String text) {
    return text != null && text.indexOf(OPEN) >= 0;
  }

  /**
   * Where the carrier ends, or -1. Needs the key too, so a lone noncharacter
   * from somewhere else cannot pair with a later one and carry a head
   * wherever it lands.
   */
  static int end(String text, int open) {
    // Example: with OPEN at 0 the key fills 1 to 12, so the last SPLIT before CLOSE must sit at 13
    // or later.
    if (!text.startsWith(KEY, open + 1)) return -1;
    int close = text.indexOf(CLOSE, open);
    return close > 0 && text.lastIndexOf(SPLIT, close) > open + KEY.length() ? close : -1;
  }

  /** Degrades what cannot render inline to a room the same size. */
  static String flat(String text) {
    if (!has(text)) return text;
    StringBuilder out = new StringBuilder(text.length());
    int at = 0;
    while (at < text.length()) {
      int open = text.indexOf(OPEN, at);
      int close = open < 0 ? -1 : end(text, open);
      // An OPEN that starts no carrier ends the scan; the rest, later carriers included, is copied
      // unchanged.
      if (close < 0) {
        out.append(text, at, text.length());
        break;
      }
      // Each carrier becomes WIDTH (8) of space, keeping later text where the face would have
      // pushed it.
      out.append(text, at, open).append(Overlays.space(WIDTH));
      at = close + 1;
    }
    return out.toString();
  }

  /**
   * A component with every carrier its text holds swapped for the component
   * that draws it, anything already beside it kept behind the faces.
   */
  static JsonElement expand(JsonElement json) {
    if (json.isJsonArray()) {
      JsonArray out = new JsonArray();
      for (JsonElement e : json.getAsJsonArray()) out.add(expand(e));
      return out;
    }
    if (!json.isJsonObject()) return json;
    JsonObject object = json.getAsJsonObject();
    // Children are expanded first, so carriers anywhere in the tree are replaced.
    if (object.has("extra")) object.add("extra", expand(object.get("extra")));
    JsonElement text = object.get("text");
    if (text == null || !text.isJsonPrimitive() || !has(text.getAsString())) return object;
    String run = text.getAsString();

    JsonArray parts = new JsonArray();
    int at = 0;
    while (at < run.length()) {
      int open = run.indexOf(OPEN, at);
      int close = open < 0 ? -1 : end(run, open);
      if (close < 0) {
        parts.add(plain(run.substring(at)));
        break;
      }
      if (open > at) parts.add(plain(run.substring(at, open)));
      int split = run.lastIndexOf(SPLIT, close);
      // The profile is the text between the key and the SPLIT, and the colour is the text after it
      // up to CLOSE.
      parts.add(face(run.substring(open + 1 + KEY.length(), split), run.substring(split + 1, close)));
      at = close + 1;
    }
    JsonArray extra = object.has("extra") ? object.getAsJsonArray("extra") : null;
    // The faces and text come first, then the original children, so they keep their order after
    // the expanded text.
    if (extra != null) parts.addAll(extra);
    // The text moves into extra, where the parts inherit this object's style.
    object.addProperty("text", "");
    object.add("extra", parts);
    return object;
  }

  private static JsonObject plain(String text) {
    JsonObject part = new JsonObject();
    part.addProperty("text", text);
    return part;
  }

  private static JsonObject face(String player, String color) {
    JsonObject face = new JsonObject();
    face.addProperty("object", "player");
    face.add("player", JsonParser.parseString(player));
    face.addProperty("hat", true);
    face.addProperty("color", color);
    // If the face cannot draw, the fallback leaves the same 8-wide room.
    face.add("fallback", plain(Overlays.space(WIDTH)));
    return face;
  }
}
