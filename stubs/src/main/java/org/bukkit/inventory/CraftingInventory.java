// Stand-in for Bukkit's CraftingInventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's CraftingInventory: slot 0 the result, the grid after it. */
public interface CraftingInventory extends Inventory {
    ItemStack getResult();

    ItemStack[] getMatrix();

    void setResult(ItemStack result);
}
