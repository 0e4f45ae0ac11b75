// Stand-in for Bukkit's Egg (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Egg. */
public interface Egg extends Projectile {}
