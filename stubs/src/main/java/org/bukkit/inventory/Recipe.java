// Stand-in for Bukkit's Recipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's Recipe. */
public interface Recipe {
}
