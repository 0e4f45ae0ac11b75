/* Stand-in for WorldGuard's RegionQuery (WorldGuard is another plug-in, not served here). */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import java.util.List;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) { this.container = container; }

    /** The regions that hold the block at {@code at}. */
    public ApplicableRegionSet getApplicableRegions(Location at) {
        List<ProtectedRegion> found = container.regions.values().stream().filter(r -> r.contains(at.bukkit())).toList();
        return found::iterator;
    }
}
