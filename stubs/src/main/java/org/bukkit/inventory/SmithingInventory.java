package org.bukkit.inventory;

/** Stand-in for Bukkit's SmithingInventory. */
public interface SmithingInventory extends Inventory {
    Recipe getRecipe();
}
