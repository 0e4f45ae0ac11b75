// Stand-in for Bukkit's InventoryHolder (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryHolder: what an inventory belongs to. */
public interface InventoryHolder {
    Inventory getInventory();
}
