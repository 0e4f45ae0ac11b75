// Stand-in for Bukkit's Skeleton (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Skeleton. */
public interface Skeleton extends Mob, Enemy {}
