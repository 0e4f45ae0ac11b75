/* Stand-in for WorldGuard's ApplicableRegionSet (WorldGuard is another plug-in, not served here): the regions at a place. */
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
}
