package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Placement;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Fired after a model is added to the world.
 */
public final class ModelPlacedEvent extends PlayerEvent {

    /**
     * Not Cancellable. The model is already placed when this fires, so a listener cannot prevent
     * the placement.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The content id. */
    private final ContentId model;
    private final Placement placement;
    /** The stack. */
    private final ItemStack stack;

    /**
     * Constructs the event.
     *
     * @param player    the player
     * @param model     the content id
     * @param placement the placement
     * @param stack     the stack
     */
    public ModelPlacedEvent(final Player player, final ContentId model, final Placement placement,
            final ItemStack stack) {
        super(player);
        this.model = model;
        this.placement = placement;
        this.stack = stack;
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
     * Returned as stored, with no copy. It may be null if the firer passed null.
     */
    public Placement placement() {
        return this.placement;
    }

    /**
     * Gets the stack
     *
     * @return the stack
     */
    public ItemStack stack() {
        // The stack object itself, not a copy, so a change made through this reference reaches the
        // firer's stack.
        return this.stack;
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
