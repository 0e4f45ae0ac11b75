// Stand-in for Bukkit's Crafter (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** Stand-in for Bukkit's Crafter block state. */
public interface Crafter extends BlockState {
    Inventory getInventory();
}
