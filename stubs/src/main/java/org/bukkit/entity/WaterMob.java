// Stand-in for Bukkit's WaterMob (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's WaterMob. */
public interface WaterMob extends Mob {}
