// Stand-in for Bukkit's PersistentDataHolder (the real API is not served here): only the members RPEngine calls.
package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataHolder. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
