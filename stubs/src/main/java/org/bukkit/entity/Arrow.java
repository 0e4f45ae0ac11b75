// Stand-in for Bukkit's Arrow (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Arrow. */
public interface Arrow extends AbstractArrow {}
