// Stand-in for Bukkit's Hopper (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's Hopper block state: the hopper's inventory. */
public interface Hopper extends BlockState {
    Inventory getInventory();
}
