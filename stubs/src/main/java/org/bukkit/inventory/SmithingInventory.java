// Stand-in for Bukkit's SmithingInventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's SmithingInventory. */
public interface SmithingInventory extends Inventory {
    Recipe getRecipe();
}
