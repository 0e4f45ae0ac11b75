// Stand-in for Bukkit's Ambient (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Ambient (bats). */
public interface Ambient extends Mob {}
