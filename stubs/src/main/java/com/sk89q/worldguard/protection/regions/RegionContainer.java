/*
 * Stand-in for WorldGuard's RegionContainer (WorldGuard is another plug-in, not served here): the regions of every
 * world, which a test or a run places with define.
 */
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
    final Map<String, ProtectedRegion> regions = new ConcurrentHashMap<>();

    public RegionQuery createQuery() { return new RegionQuery(this); }

    /** Places (or moves) the region {@code id}: the blocks of {@code world} between two corners, both included. */
    public void define(String id, String world, int[] from, int[] to) { regions.put(id, new ProtectedRegion(id, world, from, to)); }
}
