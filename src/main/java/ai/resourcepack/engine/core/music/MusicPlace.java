package ai.resourcepack.engine.core.music;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Where a piece of music plays: anywhere in the named worlds, in the named WorldGuard regions, or inside
 * one of the areas. A player under any one of them is in the place.
 */
record MusicPlace(Set<String> worlds, Set<String> regions, List<Box> areas) {

    /** A place that holds nobody: its music plays only when started by command. */
    static final MusicPlace NOWHERE = new MusicPlace(Set.of(), Set.of(), List.of());

    /** Whether it names no world, region or area, so no one is ever in it. */
    boolean nowhere() {
        return worlds.isEmpty() && regions.isEmpty() && areas.isEmpty();
    }

    /**
     * Whether the point {@code x, y, z} of {@code world} is in the place.
     *
     * @param regionsHere the WorldGuard regions at that point, in lower case
     */
    boolean contains(final String world, final double x, final double y, final double z,
                     final Set<String> regionsHere) {
        if (worlds.contains(world) || !Collections.disjoint(regions, regionsHere)) {
            return true;
        }
        for (final Box box : areas) {
            if (box.contains(world, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /** The blocks between two corners of one world, both corners included. */
    record Box(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /** The box between {@code from} and {@code to}, each {@code [x, y, z]}, given in any order. */
        static Box of(final String world, final int[] from, final int[] to) {
            return new Box(world, Math.min(from[0], to[0]), Math.min(from[1], to[1]), Math.min(from[2], to[2]),
                    Math.max(from[0], to[0]), Math.max(from[1], to[1]), Math.max(from[2], to[2]));
        }

        boolean contains(final String at, final double x, final double y, final double z) {
            // The far corner block counts up to its far faces, so x 100.9 is inside a box that ends at 100.
            return world.equals(at) && x >= minX && x < maxX + 1d && y >= minY && y < maxY + 1d
                    && z >= minZ && z < maxZ + 1d;
        }
    }
}
