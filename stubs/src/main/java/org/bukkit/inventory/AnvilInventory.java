package org.bukkit.inventory;

/** Stand-in for Bukkit's AnvilInventory. */
public interface AnvilInventory extends Inventory {
}
