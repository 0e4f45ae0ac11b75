package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataAdapterContext. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
