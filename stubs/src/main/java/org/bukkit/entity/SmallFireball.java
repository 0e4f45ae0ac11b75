// Stand-in for Bukkit's SmallFireball (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's SmallFireball. */
public interface SmallFireball extends Fireball {}
