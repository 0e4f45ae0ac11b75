// Stand-in for Bukkit's AnvilInventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's AnvilInventory. */
public interface AnvilInventory extends Inventory {
}
