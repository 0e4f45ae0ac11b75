package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MobState;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a mob moves from one state to another. Purely informational.
 *
 * @see MobState
 */
public final class MobStateChangeEvent extends Event {

    /**
     * Not Cancellable, so a listener cannot stop or undo the state change.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;
    private final ContentId id;
    private final MobState previous;
    private final MobState state;

    /**
     * Constructs the event.
     *
     * @param entity   the mob
     * @param id       the base mob id
     * @param previous the state it just left
     * @param state    the state it entered
     */
    public MobStateChangeEvent(final Entity entity, final ContentId id, final MobState previous,
                               final MobState state) {
        // Stored as given with no null checks. Both previous and state come straight from the
        // caller.
        this.entity = entity;
        this.id = id;
        this.previous = previous;
        this.state = state;
    }

    /** @return the mob */
    public Entity entity() {
        return this.entity;
    }

    /** @return the base mob id */
    public ContentId id() {
        return this.id;
    }

    /** @return the state it just left */
    public MobState previous() {
        return this.previous;
    }

    /** @return the state it entered */
    public MobState state() {
        return this.state;
    }

    /** {@inheritDoc} */
    @Override
    public HandlerList getHandlers() {
        // Returns the same static list as getHandlerList(), as Bukkit expects.
        return HANDLERS;
    }

    /** Gets the handler list.
     * @return the handler list */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
