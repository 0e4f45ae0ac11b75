package ai.resourcepack.engine.core.armor3d;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Every set bound to a name: the pushed sets plus the ones this engine's own content authored.
 * The pushed map is read through a supplier, so a later push is seen on the next lookup.
 */
public final class Armor3dCatalogue {

  /** The prefix that marks an unqualified set name. */
  public static final String STUDIO_PREFIX = "studio:";

  private final Supplier<Map<String, Armor3dSet>> pushed;
  /**
   * Volatile because replaceAuthored takes no lock, and all() must still see the latest map.
   */
  private volatile Map<String, Armor3dSet> authored = Map.of();
  // Rebuilt only when one of the two underlying maps is replaced, so a hot lookup copies nothing.
  private Map<String, Armor3dSet> seenPushed;
  private Map<String, Armor3dSet> seenAuthored;
  private Map<String, Armor3dSet> merged = Map.of();

  public Armor3dCatalogue(Supplier<Map<String, Armor3dSet>> pushed) {
    this.pushed = pushed;
  }

  /** Replaces what this engine's own content authored. */
  public void replaceAuthored(Map<String, Armor3dSet> sets) {
    this.authored = sets == null ? Map.of() : sets;
  }

  /** Every set in effect; an authored set wins over a pushed one of the same name. */
  public synchronized Map<String, Armor3dSet> all() {
    Map<String, Armor3dSet> push = pushed.get();
    Map<String, Armor3dSet> own = authored;
    // Maps are compared by identity, so a map changed in place rather than replaced is not
    // noticed.
    if (push != seenPushed || own != seenAuthored) {
      // Authored entries go in first, and putIfAbsent keeps them. This is how an authored set wins
      // a name clash.
      Map<String, Armor3dSet> both = new LinkedHashMap<>(own);
      if (push != null) push.forEach(both::putIfAbsent);
      merged = Collections.unmodifiableMap(both);
      seenPushed = push;
      seenAuthored = own;
    }
    return merged;
  }

  /** The set a command named, by its name or {@code studio:} name, or null when none is. */
  public Armor3dSet find(String typed) {
    if (typed == null || typed.isEmpty()) return null;
    Map<String, Armor3dSet> sets = all();
    Armor3dSet exact = sets.get(typed);
    if (exact != null) return exact;
    // For example, studio:knight falls back to knight when no set is named studio:knight itself.
    return typed.startsWith(STUDIO_PREFIX) ? sets.get(typed.substring(STUDIO_PREFIX.length())) : null;
  }

  /** A set's label. */
  public static String label(Armor3dSet set) {
    return label(set.id());
  }

  /** A qualified id as written; an unqualified one gets the {@code studio:} prefix. */
  public static String label(String id) {
    // The check is greater than 0, not at least 0, so a leading colon counts as unqualified. For
    // example, :knight becomes studio::knight.
    return id.indexOf(':') > 0 ? id : STUDIO_PREFIX + id;
  }
}
