package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Interaction;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Brewing starts on a piece. Cancel it to refuse. */
public final class PieceBrewEvent extends Event implements Cancellable {

    /** The handler list. */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The piece. */
    private final ContentId piece;
    /** The location. */
    private final Location location;
    /** The hitbox. */
    private final Interaction hitbox;
    /** The reagent. */
    private final ItemStack reagent;
    /** The yields. */
    private final List<ItemStack> results;
    /** The cancelled. */
    private boolean cancelled;

    /**
     * Constructs the event.
     *
     * @param piece    the piece id
     * @param location the centre block location
     * @param hitbox   the hitbox entity
     * @param reagent  the reagent item
     * @param results  what the brew will yield
     */
    public PieceBrewEvent(final ContentId piece, final Location location, final Interaction hitbox,
            final ItemStack reagent, final List<ItemStack> results) {
        this.piece = piece;
        // Stored as given; the accessor hands out clones.
        this.location = location;
        this.hitbox = hitbox;
        this.reagent = reagent;
        // The list is neither copied nor wrapped, so listeners and the firer share the same list
        // object.
        this.results = results;
    }

    /** The piece id. */
    public ContentId piece() {
        return this.piece;
    }

    /** The centre block location. */
    public Location location() {
        // A new clone per call, so moving the returned location never moves the stored one. The
        // location must be non-null.
        return this.location.clone();
    }

    /** The hitbox entity. */
    public Interaction hitbox() {
        return this.hitbox;
    }

    /** The reagent item (a copy). */
    public ItemStack reagent() {
        // Returns a clone, so editing it does not change the reagent. Requires a non-null reagent.
        return this.reagent.clone();
    }

    /** What the brew will yield. */
    public List<ItemStack> results() {
        // Returns the same list passed to the constructor, not a copy.
        return this.results;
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
