// Stand-in for Bukkit's BlockData (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block.data;

/** Stand-in for Bukkit's BlockData: the state of a block of one material. */
public interface BlockData {
}
