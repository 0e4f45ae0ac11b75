package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.scoreboard.ScoreboardPanel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the Private Use Area of the default font to the content that draws with glyphs of its
 * own: an icon takes one (an animated rank tag one per frame), a scoreboard
 * {@link ScoreboardPanel#GLYPHS} in a row.
 *
 * <p>Each owner starts looking at a place drawn from its kind and id, so it keeps its glyphs from
 * one reload to the next, and across builds, even as other content comes and goes; a taken place
 * moves it on to the next free one.
 */
public final class GlyphAllocator {

  static final int FIRST = 0xE000;

  /** The last glyph handed out; the room glyphs of {@link Overlays} sit above it. */
  static final int LAST = Overlays.SPACE - 1;

  private GlyphAllocator() {}

  /**
   * The first glyph of every owner, by id. An id that names both an icon and a scoreboard gives the
   * scoreboard's.
   */
  public static Map<ContentId, Integer> allocate(LoadReport report) {
    Map<ContentId, Integer> out = new LinkedHashMap<>(allocate(report, ContentKind.FONT));
    out.putAll(allocate(report, ContentKind.SCOREBOARD));
    return out;
  }

  /** The first glyph of every owner of one kind, by id; one that found no room is left out. */
  static Map<ContentId, Integer> allocate(LoadReport report, ContentKind kind) {
    List<ContentDefinition> owners = new ArrayList<>();
    for (ContentDefinition definition : report.definitions()) {
      if (count(definition) > 0) owners.add(definition);
    }
    // The same order every time, whatever order the packs were read in, so collisions settle the same way.
    owners.sort(Comparator.comparing((ContentDefinition d) -> d.kind()).thenComparing(ContentDefinition::id));
    int size = LAST - FIRST + 1;
    BitSet taken = new BitSet(size);
    Map<ContentId, Integer> out = new LinkedHashMap<>();
    for (ContentDefinition owner : owners) {
      int count = count(owner);
      int home = Math.floorMod((owner.kind() + " " + owner.id()).hashCode(), size);
      for (int probe = 0; probe < size; probe++) {
        int at = (home + probe) % size;
        if (at + count > size || taken.nextSetBit(at) >= 0 && taken.nextSetBit(at) < at + count) continue;
        taken.set(at, at + count);
        if (owner.kind() == kind) out.put(owner.id(), FIRST + at);
        break;
      }
    }
    return out;
  }

  /** How many glyphs a definition owns. */
  private static int count(ContentDefinition definition) {
    if (definition.kind() == ContentKind.SCOREBOARD) return ScoreboardPanel.GLYPHS;
    if (definition.kind() != ContentKind.FONT) return 0;
    // A rank tag that moves is drawn as a strip, one glyph a frame.
    DefinitionNode tag = definition.body().node("tag").orElse(null);
    boolean moves = tag != null && !tag.string("animation").orElse("none").trim().equalsIgnoreCase("none");
    return moves ? RankTags.FRAMES : 1;
  }
}
