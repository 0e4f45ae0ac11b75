package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Placement;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a model is broken. Cancelled breaks leave the model in place.
 */
public final class ModelBreakEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ContentId model;
    private final Location location;
    private final Player player;
    private final Interaction hitbox;
    private final Placement placement;
    /**
     * Mutable, so a listener can turn the item drop on or off without cancelling the break.
     */
    private boolean dropItem;
    private boolean cancelled;

    /**
     * Creates a model-break event.
     *
     * @param model    the model id
     * @param location the centre block location
     * @param player   the breaking player
     * @param dropItem whether the item should drop
     */
    public ModelBreakEvent(final ContentId model, final Location location,
                           final Player player, final boolean dropItem) {
        // The short form passes null for hitbox and placement, so hitbox() and placement() return
        // null for events built this way.
        this(model, null, null, location, player, dropItem);
    }

    /**
     * All values are stored as given, without null checks or copies. Only dropItem and the cancel
     * flag can change afterwards.
     */
    public ModelBreakEvent(final ContentId model, final Interaction hitbox,
                           final Placement placement, final Location location,
                           final Player player, final boolean dropItem) {
        this.model = model;
        this.hitbox = hitbox;
        this.placement = placement;
        this.location = location;
        this.player = player;
        this.dropItem = dropItem;
    }

    /**
     * Gets the model
     *
     * @return the model
     */
    public ContentId model() {
        return this.model;
    }

    /**
     * Gets the centre block location
     *
     * @return the centre block location
     */
    public Location location() {
        return this.location;
    }

    /**
     * Null when the event was built with the four-argument constructor.
     */
    public Interaction hitbox() {
        return this.hitbox;
    }

    /**
     * Null when the event was built with the four-argument constructor.
     */
    public Placement placement() {
        return this.placement;
    }

    /**
     * Gets the player
     *
     * @return the player
     */
    public Player player() {
        return this.player;
    }

    /**
     * Determines if item should drop from the broken model
     *
     * @return {@code true} if the item should drop
     */
    public boolean isDropItem() {
        return this.dropItem;
    }

    /**
     * Sets if item should drop from the model
     *
     * @param dropItem {@code true} to drop the item
     */
    public void setDropItem(final boolean dropItem) {
        this.dropItem = dropItem;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * {@inheritDoc}
     *
     * Cancelling the event allows you to keep the model in world, while
     * preventing any of the normal break functions from occurring.
     *
     * @param cancelled {@code true} to cancel the event
     */
    @Override
    public void setCancelled(final boolean cancelled) {
        // Only records the flag. Leaving the model in place is up to the code that fired the
        // event.
        this.cancelled = cancelled;
    }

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
