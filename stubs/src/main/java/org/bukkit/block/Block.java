// Stand-in for Bukkit's Block (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for Bukkit's Block. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Chunk getChunk();

    Material getType();

    void setType(Material type);

    Block getRelative(BlockFace face);

    Block getRelative(int dx, int dy, int dz);

    boolean isEmpty();

    BlockState getState();

    org.bukkit.block.data.BlockData getBlockData();

    Biome getBiome();

    byte getLightLevel();

    boolean isPassable();
}
