/* Stand-in for WorldEdit's BukkitAdapter (WorldEdit comes with WorldGuard, another plug-in not served here). */
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location location) { return new Location(location); }
}
