package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.BuiltPack;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when the resource packs have been built. {@link #pack(String)} looks
 * up a built pack by bundle; {@link #changed(String)} tells whether a bundle's
 * pack changed.
 */
public final class PackBuildEvent extends Event {

    /** The handler list. */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The packs. */
    private final List<BuiltPack> packs;
    /** The changed bundles. */
    private final Set<String> changed;

    /**
     * Constructs the event.
     *
     * @param packs   the packs
     * @param changed the changed
     */
    public PackBuildEvent(final List<BuiltPack> packs, final Set<String> changed) {
        // Null inputs become empty collections. Otherwise the collections are unmodifiable copies,
        // and List.copyOf and Set.copyOf throw NullPointerException on null elements.
        this.packs = packs == null ? List.of() : List.copyOf(packs);
        this.changed = changed == null ? Set.of() : Set.copyOf(changed);
    }

    /**
     * Gets the packs
     *
     * @return the packs
     */
    public List<BuiltPack> packs() {
        return this.packs;
    }

    /**
     * Gets a pack by bundle
     *
     * @param bundle the bundle name
     * @return the pack by bundle
     */
    public Optional<BuiltPack> pack(final String bundle) {
        // A linear scan in list order, so if two packs share a bundle name the first one wins.
        for (BuiltPack pack : this.packs) {
            if (pack.bundle().equals(bundle)) {
                return Optional.of(pack);
            }
        }
        return Optional.empty();
    }

    /**
     * The bundles whose pack changed
     *
     * @return the resulting value
     */
    public Set<String> changed() {
        return this.changed;
    }

    /**
     * Whether a bundle's pack changed.
     *
     * @param bundle the bundle name
     * @return whether the condition is met
     */
    public boolean changed(final String bundle) {
        // The set comes from Set.copyOf or Set.of, which throw NullPointerException on
        // contains(null). A null bundle therefore throws here rather than returning false.
        return this.changed.contains(bundle);
    }

    /** {@inheritDoc} */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Gets the handlers
     *
     * @return the handlers
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
