// Stand-in for Bukkit's Trident (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Trident. */
public interface Trident extends AbstractArrow {}
