// Stand-in for Bukkit's WitherSkull (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's WitherSkull. */
public interface WitherSkull extends Fireball {}
