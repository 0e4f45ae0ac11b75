// Stand-in for Bukkit's PlayerInteractEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's PlayerInteractEvent. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final BlockFace face;
    private Result useItem = Result.DEFAULT;
    private boolean cancelled;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face) {
        super(who);
        this.action = action;
        this.item = item;
        this.clicked = clicked;
        this.face = face;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public Block getClickedBlock() { return clicked; }

    public BlockFace getBlockFace() { return face; }

    public Result useItemInHand() { return useItem; }

    public boolean isCancelled() { return cancelled; }

    /** As in Bukkit, cancelling also denies the use of the item. */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
        if (cancel) useItem = Result.DENY;
    }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
