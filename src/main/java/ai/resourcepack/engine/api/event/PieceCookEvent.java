package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A piece finishes cooking; listeners may swap the result. */
public final class PieceCookEvent extends Event implements Cancellable {

    /** The handler list. */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The piece. */
    private final ContentId piece;
    /** The location. */
    private final Location location;
    /** The hitbox. */
    private final Interaction hitbox;
    /** The input. */
    private final ItemStack input;
    /** The result. */
    private ItemStack result;
    /** The cancelled. */
    private boolean cancelled;

    /**
     * Constructs the event.
     *
     * @param piece    the piece id
     * @param location the centre block location
     * @param hitbox   the hitbox entity
     * @param input    the input item
     * @param result   what it becomes by default
     */
    public PieceCookEvent(final ContentId piece, final Location location, final Interaction hitbox,
            final ItemStack input, final ItemStack result) {
        this.piece = piece;
        this.location = location;
        this.hitbox = hitbox;
        this.input = input;
        // The initial result is stored without a copy or the non-air check that setResult
        // enforces.
        this.result = result;
    }

    /** The piece id. */
    public ContentId piece() {
        return this.piece;
    }

    /** The centre block location. */
    public Location location() {
        return this.location.clone();
    }

    /** The hitbox entity. */
    public Interaction hitbox() {
        return this.hitbox;
    }

    /** The input item (a copy). */
    public ItemStack input() {
        // Returns a clone each call. Requires a non-null input.
        return this.input.clone();
    }

    /** What it becomes — a defensive copy. */
    public ItemStack result() {
        // Returns a clone, so editing it has no effect. To change the output, call setResult.
        return this.result.clone();
    }

    /**
     * Replace the result. Must be a real item — cancel the event to produce
     * nothing.
     *
     * @param result the replacement result
     */
    public void setResult(final ItemStack result) {
        // Null and air are rejected with IllegalArgumentException. Cancelling the event is the way
        // to produce nothing.
        if (result == null || result.getType().isAir()) {
            throw new IllegalArgumentException("A cook has to make something. Cancel the event instead.");
        }
        // Cloned so that later edits to the caller's stack do not change the stored result.
        this.result = result.clone();
    }

    /** Gets whether cancelled.
     * @return the cancelled flag */
    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Sets cancelled.
     *
     * @param cancelled the cancelled flag
     */
    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Gets the handlers
     *
     * @return the resulting value
     */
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
