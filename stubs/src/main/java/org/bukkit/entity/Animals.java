// Stand-in for Bukkit's Animals (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Animals. */
public interface Animals extends Mob {}
