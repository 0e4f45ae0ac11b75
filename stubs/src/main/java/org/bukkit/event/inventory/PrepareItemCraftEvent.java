// Stand-in for Bukkit's PrepareItemCraftEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;

/** Stand-in for Bukkit's PrepareItemCraftEvent: a crafting grid changed and shows the recipe's result. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;
    private final boolean repair;

    public PrepareItemCraftEvent(CraftingInventory what, Recipe recipe, boolean isRepair) {
        super(what);
        this.recipe = recipe;
        this.repair = isRepair;
    }

    public Recipe getRecipe() { return recipe; }

    public boolean isRepair() { return repair; }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
