package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;
import ai.resourcepack.engine.core.scoreboard.ScoreboardAssets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Adds to the default font what the bundle's icons, HUDs and scoreboards draw with: the room
 * glyphs of {@link Overlays}, a glyph for each icon (a rank tag's drawing written alongside), and
 * each scoreboard's background. A default font the bundle already has keeps its own providers first.
 */
public final class FontAssets implements PackContributor {

  private static final String FONT = "assets/minecraft/font/default.json";

  @Override
  public void contribute(Bundle bundle, LoadReport report, Contribution into) {
    boolean needed = ScoreboardAssets.any(bundle, report) || report.definitions(ContentKind.HUD).stream()
        .anyMatch(hud -> bundle.namespaces().contains(hud.id().namespace()));
    JsonArray providers = new JsonArray();
    providers.add(JsonParser.parseString(Overlays.provider()));
    for (IconDefinitions.Icon icon : IconDefinitions.parse(report).icons().values()) {
      String namespace = icon.info().id().namespace();
      if (!bundle.namespaces().contains(namespace)) continue;
      needed = true;
      if (icon.png() != null) into.add("assets/" + namespace + "/textures/font/tags/" + icon.info().id().path() + ".png", icon.png());
      JsonArray chars = new JsonArray();
      // A strip of frames is one glyph a row, from the icon's own character on.
      int first = icon.info().character().codePointAt(0);
      for (int frame = 0; frame < icon.frames(); frame++) chars.add(new String(Character.toChars(first + frame)));
      JsonObject bitmap = new JsonObject();
      bitmap.addProperty("type", "bitmap");
      bitmap.addProperty("file", icon.file());
      bitmap.addProperty("height", icon.height());
      bitmap.addProperty("ascent", icon.ascent());
      bitmap.add("chars", chars);
      providers.add(bitmap);
    }
    List<String> boards = ScoreboardAssets.contribute(bundle, report, into);
    if (!needed && boards.isEmpty()) return;
    for (String board : boards) providers.add(JsonParser.parseString(board));

    JsonObject font = new JsonObject();
    JsonArray all = new JsonArray();
    into.read(FONT).ifPresent(had -> {
      try {
        JsonElement own = JsonParser.parseString(new String(had, StandardCharsets.UTF_8));
        if (own.isJsonObject() && own.getAsJsonObject().get("providers") instanceof JsonArray theirs) all.addAll(theirs);
      } catch (RuntimeException e) {
        into.warn(bundle.name(), "font", FONT + " is not JSON, so it is replaced by the engine's own. " + e.getMessage());
      }
    });
    all.addAll(providers);
    font.add("providers", all);
    into.add(FONT, font.toString().getBytes(StandardCharsets.UTF_8));
  }
}
