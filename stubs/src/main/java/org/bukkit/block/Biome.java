// Stand-in for Bukkit's Biome (the real API is not served here): only the members RPEngine calls.
package org.bukkit.block;

import org.bukkit.Keyed;

/** Stand-in for Bukkit's Biome (an interface in recent versions). */
public interface Biome extends Keyed {}
