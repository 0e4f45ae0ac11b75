// Stand-in for Bukkit's LargeFireball (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's LargeFireball. */
public interface LargeFireball extends Fireball {}
