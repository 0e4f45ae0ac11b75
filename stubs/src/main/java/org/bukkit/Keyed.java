// Stand-in for Bukkit's Keyed (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's Keyed. */
public interface Keyed {
    NamespacedKey getKey();
}
