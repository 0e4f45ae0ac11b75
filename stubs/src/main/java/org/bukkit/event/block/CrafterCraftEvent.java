// Stand-in for Bukkit's CrafterCraftEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's CrafterCraftEvent: a crafter block is about to craft. */
public class CrafterCraftEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingRecipe recipe;
    private final ItemStack result;
    private boolean cancelled;

    public CrafterCraftEvent(Block block, CraftingRecipe recipe, ItemStack result) {
        super(block);
        this.recipe = recipe;
        this.result = result;
    }

    public CraftingRecipe getRecipe() { return recipe; }

    public ItemStack getResult() { return result; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
