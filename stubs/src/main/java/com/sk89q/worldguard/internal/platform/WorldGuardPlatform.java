/* Stand-in for WorldGuard's platform (WorldGuard is another plug-in, not served here). */
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
