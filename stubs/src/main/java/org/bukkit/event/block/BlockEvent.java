// Stand-in for Bukkit's BlockEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's BlockEvent: an event at one block. */
public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block block) { this.block = block; }

    public final Block getBlock() { return block; }
}
