// Stand-in for Bukkit's BlockCommandSender (the real API is not served here): only the members RPEngine calls.
package org.bukkit.command;

import org.bukkit.block.Block;

/** Stand-in for Bukkit's BlockCommandSender. */
public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
