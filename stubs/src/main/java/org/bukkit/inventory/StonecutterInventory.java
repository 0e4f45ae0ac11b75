package org.bukkit.inventory;

/** Stand-in for Bukkit's StonecutterInventory. */
public interface StonecutterInventory extends Inventory {
}
