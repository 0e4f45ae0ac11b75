// Stand-in for Bukkit's PersistentDataContainer (the real API is not served here): only the members RPEngine calls.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's PersistentDataContainer. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();

    boolean isEmpty();

    PersistentDataAdapterContext getAdapterContext();
}
