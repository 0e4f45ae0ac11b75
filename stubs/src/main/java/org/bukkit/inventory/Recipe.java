package org.bukkit.inventory;

/** Stand-in for Bukkit's Recipe. */
public interface Recipe {
}
