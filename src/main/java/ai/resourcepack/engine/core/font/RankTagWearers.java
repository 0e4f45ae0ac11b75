package ai.resourcepack.engine.core.font;

import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Who wears which tag. Bukkit answers that per permission, so the
 * permissions worth asking are known up front and, per slot, the first hit
 * stands.
 */
public final class RankTagWearers {

  /** The slot of every tag that names none. */
  public static final String MAIN = "";

  private record Entry(ContentId id, int priority, String slot, String permission) {}

  private volatile List<Entry> entries = List.of();
  private volatile Set<String> slots = Set.of();

  /** Two namespaces can share a path, so the namespace leads. */
  public static String permission(ContentId id) {
    // Example: namespace "ranks", path "vip/gold" gives "rpengine.tag.ranks.vip.gold".
    return "rpengine.tag." + id.namespace() + "." + id.path().replace('/', '.');
  }

  public void replace(IconDefinitions.Result icons) {
    List<Entry> next = new ArrayList<>();
    for (var tag : icons.tags().entrySet()) {
      ContentId id = tag.getKey();
      next.add(new Entry(
          id,
          icons.tagPriorities().getOrDefault(id, 0),
          icons.tagSlots().getOrDefault(id, MAIN),
          permission(id)));
    }
    // Highest priority first; ties are ordered by id string, so the order is the same on every
    // reload.
    next.sort(Comparator.comparingInt(Entry::priority)
        .reversed().thenComparing(e -> e.id().toString()));
    var named = new HashSet<String>();
    for (Entry entry : next) named.add(entry.slot());
    // Both fields are immutable copies, written whole, so readers never see a list being built.
    entries = List.copyOf(next);
    slots = Set.copyOf(named);
  }

  public Optional<ContentId> tagOf(Predicate<String> holds) {
    return tagOf(MAIN, holds);
  }

  public Optional<ContentId> tagOf(String slot, Predicate<String> holds) {
    for (Entry entry : entries) {
      // The first match in priority order wins within the slot.
      if (entry.slot().equals(slot) && holds.test(entry.permission())) return Optional.of(entry.id());
    }
    return Optional.empty();
  }

  /** One per slot, highest priority first. */
  public List<ContentId> tagsOf(Predicate<String> holds) {
    List<ContentId> out = new ArrayList<>();
    Set<String> filled = new HashSet<>();
    for (Entry entry : entries) {
      // Once a slot is filled, its lower tags are not tested at all.
      if (filled.contains(entry.slot())) continue;
      if (holds.test(entry.permission())) {
        filled.add(entry.slot());
        out.add(entry.id());
      }
    }
    return out;
  }

  /** Whether any tag uses the slot. */
  public boolean hasSlot(String slot) {
    return slots.contains(slot);
  }

  public List<Map.Entry<String, ContentId>> permissions() {
    // Pairs come in the same priority order as the entries.
    List<Map.Entry<String, ContentId>> out = new ArrayList<>();
    for (Entry entry : entries) out.add(Map.entry(entry.permission(), entry.id()));
    return out;
  }
}
