// Stand-in for Bukkit's GameMode (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's GameMode. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
