// Stand-in for Bukkit's Chunk (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's Chunk. */
public interface Chunk extends org.bukkit.persistence.PersistentDataHolder {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();
}
