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
