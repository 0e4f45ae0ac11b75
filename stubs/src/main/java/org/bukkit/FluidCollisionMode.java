// Stand-in for Bukkit's FluidCollisionMode (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's FluidCollisionMode. */
public enum FluidCollisionMode { NEVER }
