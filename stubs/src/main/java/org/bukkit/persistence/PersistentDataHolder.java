package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataHolder. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
