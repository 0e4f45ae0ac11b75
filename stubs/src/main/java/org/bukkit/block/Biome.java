package org.bukkit.block;

import org.bukkit.Keyed;

/** Stand-in for Bukkit's Biome (an interface in recent versions). */
public interface Biome extends Keyed {}
