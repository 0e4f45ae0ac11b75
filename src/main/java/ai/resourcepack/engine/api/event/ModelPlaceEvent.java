package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Fired before a player puts a model down with its item, or a custom mob with its egg; cancelling it stops the placing. */
public final class ModelPlaceEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ContentId id;
    private final Block block;
    private final ItemStack stack;
    private boolean cancelled;

    /**
     * @param player the player
     * @param id     the model or mob
     * @param block  the block it is put in
     * @param stack  the item or egg used
     */
    public ModelPlaceEvent(final Player player, final ContentId id, final Block block, final ItemStack stack) {
        super(player);
        this.id = id;
        this.block = block;
        this.stack = stack;
    }

    public ContentId id() {
        return this.id;
    }

    public Block block() {
        return this.block;
    }

    public ItemStack stack() {
        return this.stack;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
