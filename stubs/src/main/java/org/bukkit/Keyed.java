package org.bukkit;

/** Stand-in for Bukkit's Keyed. */
public interface Keyed {
    NamespacedKey getKey();
}
