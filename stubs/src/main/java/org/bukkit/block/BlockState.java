package org.bukkit.block;

/** Stand-in for Bukkit's BlockState. */
public interface BlockState {
}
