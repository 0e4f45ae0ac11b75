// Stand-in for Bukkit's Inventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's Inventory. */
public interface Inventory {
    ItemStack getItem(int index);

    ItemStack[] getContents();

    /** Adds the items; gives those that did not fit, by their index in the call. */
    java.util.HashMap<Integer, ItemStack> addItem(ItemStack... items);

    void setItem(int index, ItemStack item);

    void setContents(ItemStack[] items);

    void clear();

    int getSize();

    int getMaxStackSize();

    InventoryHolder getHolder();

    java.util.List<org.bukkit.entity.HumanEntity> getViewers();
}
