package org.bukkit.inventory;

/** Stand-in for Bukkit's Inventory. */
public interface Inventory {
    ItemStack getItem(int index);

    ItemStack[] getContents();
}
