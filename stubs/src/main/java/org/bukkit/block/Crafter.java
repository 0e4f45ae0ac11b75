package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's Crafter block state. */
public interface Crafter extends BlockState {
    Inventory getInventory();
}
