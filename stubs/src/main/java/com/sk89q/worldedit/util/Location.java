/* Stand-in for WorldEdit's Location (WorldEdit comes with WorldGuard, another plug-in not served here). */
package com.sk89q.worldedit.util;

public final class Location {
    private final org.bukkit.Location bukkit;

    public Location(org.bukkit.Location bukkit) { this.bukkit = bukkit; }

    /** The server's location this one was adapted from. */
    public org.bukkit.Location bukkit() { return bukkit; }
}
