// Stand-in for Bukkit's BlockState (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block;

/** Stand-in for Bukkit's BlockState. */
public interface BlockState {
}
