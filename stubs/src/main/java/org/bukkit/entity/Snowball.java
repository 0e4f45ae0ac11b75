// Stand-in for Bukkit's Snowball (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Snowball. */
public interface Snowball extends Projectile {}
