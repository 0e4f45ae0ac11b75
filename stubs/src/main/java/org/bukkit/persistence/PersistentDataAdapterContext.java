// Stand-in for Bukkit's PersistentDataAdapterContext (the real API is not served here): only the members RPEngine calls.
package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataAdapterContext. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
