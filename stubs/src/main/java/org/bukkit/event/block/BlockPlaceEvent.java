// Stand-in for Bukkit's BlockPlaceEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's BlockPlaceEvent: a player puts a block down. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final ItemStack hand;
    private boolean build;
    private boolean cancelled;

    /**
     * This stub drops the replaced state, the block placed against and the slot, while Bukkit's
     * event keeps each of them and offers a getter for it.
     */
    public BlockPlaceEvent(Block placed, BlockState replaced, Block against, ItemStack hand, Player player, boolean canBuild,
                           EquipmentSlot slot) {
        super(placed);
        this.player = player;
        this.hand = hand;
        this.build = canBuild;
    }

    public Block getBlockPlaced() { return getBlock(); }

    public Player getPlayer() { return player; }

    public ItemStack getItemInHand() { return hand; }

    public boolean canBuild() { return build; }

    public void setBuild(boolean canBuild) { build = canBuild; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
