// Stand-in for Bukkit's StonecutterInventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's StonecutterInventory. */
public interface StonecutterInventory extends Inventory {
}
