package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.IconInfo;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.Images;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads the icons in {@code fonts/}: a picture from the pack's own textures, or a rank tag drawn
 * from its {@code tag:} settings by {@link RankTags}.
 *
 * <pre>
 * texture: font/coin     # assets/&lt;namespace&gt;/textures/font/coin.png
 * height: 8              # pixels tall in the text; ascent: how far above the baseline it reaches
 * name: coin             # typed as :coin: (the path by default)
 * permission: shop.coin  # needed to use it in chat, besides rpengine.chat.icons
 * tag: {text: VIP, shape: pill, priority: 10, slot: main}
 * </pre>
 */
public final class IconDefinitions {

  private IconDefinitions() {}

  /**
   * One icon as the pack draws it.
   *
   * @param info   what the api tells of it
   * @param file   the texture, as the font names it ({@code ns:font/coin.png})
   * @param png    the texture's bytes when it is drawn here (a rank tag), else {@code null}
   * @param height the glyph's height in pixels
   * @param ascent how far above the baseline it reaches
   * @param frames how many glyphs it takes, stacked in its texture, from its character on
   */
  public record Icon(IconInfo info, String file, byte[] png, int height, int ascent, int frames) {}

  /**
   * What the icons gave.
   *
   * @param icons         every icon, rank tags included, in id order
   * @param tags          each rank tag's drawing (a strip of its frames)
   * @param tagPriorities each rank tag's priority; the highest a player holds is worn
   * @param tagSlots      each rank tag's slot; a player wears one tag a slot
   * @param diagnostics   what was wrong
   */
  public record Result(Map<ContentId, Icon> icons, Map<ContentId, RankTags.Drawn> tags,
      Map<ContentId, Integer> tagPriorities, Map<ContentId, String> tagSlots, List<Diagnostic> diagnostics) {}

  public static Result parse(LoadReport report) {
    Map<ContentId, Integer> codepoints = GlyphAllocator.allocate(report, ContentKind.FONT);
    Map<ContentId, Icon> icons = new LinkedHashMap<>();
    Map<ContentId, RankTags.Drawn> tags = new LinkedHashMap<>();
    Map<ContentId, Integer> priorities = new LinkedHashMap<>();
    Map<ContentId, String> slots = new LinkedHashMap<>();
    List<Diagnostic> diagnostics = new ArrayList<>();
    List<ContentDefinition> definitions = new ArrayList<>(report.definitions(ContentKind.FONT));
    definitions.sort((a, b) -> a.id().compareTo(b.id()));
    for (ContentDefinition definition : definitions) {
      ContentId id = definition.id();
      DefinitionNode body = definition.body();
      String origin = definition.origin();
      String where = id.path();
      Integer codepoint = codepoints.get(id);
      if (codepoint == null) {
        diagnostics.add(Diagnostic.error(origin, where, "There is no room left in the Private Use Area for"
            + " this icon, across icons and scoreboards together. It was left out."));
        continue;
      }
      String name = body.string("name").map(String::trim).filter(n -> !n.isEmpty()).orElse(id.path());
      Optional<String> permission = body.string("permission").map(String::trim).filter(p -> !p.isEmpty());
      Optional<DefinitionNode> tag = body.node("tag");
      String file;
      byte[] png = null;
      int height;
      int ascent;
      int width;
      int frames = 1;
      if (tag.isPresent()) {
        Optional<RankTags.Spec> spec = RankTags.parse(tag.get(), origin, where, diagnostics);
        if (spec.isEmpty()) continue;
        RankTags.Drawn strip = RankTags.strip(spec.get());
        if (!strip.fits()) {
          diagnostics.add(Diagnostic.error(origin, where, "tag: draws " + strip.width() + " by " + strip.height()
              + " pixels, over the 256 a glyph can be. Use a smaller scale or shorter text."));
          continue;
        }
        frames = spec.get().frames();
        png = RankTags.png(strip);
        file = id.namespace() + ":font/tags/" + id.path() + ".png";
        height = strip.height() / frames;
        ascent = Math.min(height, strip.ascent());
        width = strip.width() + 1;
        tags.put(id, strip);
        priorities.put(id, tag.get().integer("priority").orElse(0));
        slots.put(id, tag.get().string("slot").map(String::trim).orElse(RankTagWearers.MAIN));
      } else {
        Optional<String> texture = body.string("texture").map(String::trim).map(t -> t.endsWith(".png") ? t.substring(0, t.length() - 4) : t);
        if (texture.isEmpty()) {
          diagnostics.add(Diagnostic.error(origin, where, "texture: is missing: the picture under"
              + " assets/" + id.namespace() + "/textures/, like font/coin, or a tag: to draw. It was left out."));
          continue;
        }
        String path = "assets/" + id.namespace() + "/textures/" + texture.get() + ".png";
        BufferedImage image = image(report.packs().get(id.namespace()), path);
        if (image == null) {
          diagnostics.add(Diagnostic.error(origin, where, "No image at " + path + ". It was left out."));
          continue;
        }
        file = id.namespace() + ":" + texture.get() + ".png";
        height = Math.max(1, Math.min(256, body.integer("height").orElse(8)));
        ascent = Math.min(height, body.integer("ascent").orElse(height - 1));
        // The picture is scaled to the height, and the game adds a pixel after every glyph.
        width = (int) Math.round((double) image.getWidth() * height / image.getHeight()) + 1;
      }
      IconInfo info = new IconInfo(id, name, new String(Character.toChars(codepoint)), width, permission);
      icons.put(id, new Icon(info, file, png, height, ascent, frames));
    }
    return new Result(icons, tags, priorities, slots, List.copyOf(diagnostics));
  }

  private static BufferedImage image(Path pack, String path) {
    if (pack == null) return null;
    try {
      Path file = pack.resolve(path);
      return Files.isRegularFile(file) ? Images.read(Files.readAllBytes(file)) : null;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
