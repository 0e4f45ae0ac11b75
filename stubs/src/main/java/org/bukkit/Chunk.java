package org.bukkit;

import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's Chunk. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();
}
