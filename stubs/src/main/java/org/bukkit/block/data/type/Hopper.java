// Stand-in for Bukkit's Hopper (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** Stand-in for Bukkit's Hopper block data: which way it points, and whether it is on. */
public interface Hopper extends BlockData {
    BlockFace getFacing();

    boolean isEnabled();
}
