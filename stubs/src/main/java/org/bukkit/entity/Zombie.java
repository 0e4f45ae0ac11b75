// Stand-in for Bukkit's Zombie (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Zombie. */
public interface Zombie extends Mob, Enemy {}
