/* Stand-in for WorldGuard's ProtectedRegion (WorldGuard is another plug-in, not served here): a named box of blocks. */
package com.sk89q.worldguard.protection.regions;

public class ProtectedRegion {
    private final String id;
    private final String world;
    private final int[] min = new int[3];
    private final int[] max = new int[3];

    ProtectedRegion(String id, String world, int[] from, int[] to) {
        this.id = id;
        this.world = world;
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(from[i], to[i]);
            max[i] = Math.max(from[i], to[i]);
        }
    }

    public String getId() { return id; }

    boolean contains(org.bukkit.Location at) {
        int[] block = {at.getBlockX(), at.getBlockY(), at.getBlockZ()};
        for (int i = 0; i < 3; i++) if (block[i] < min[i] || block[i] > max[i]) return false;
        // Regions here carry their world's name; WorldGuard instead keeps regions per world.
        return at.getWorld() != null && at.getWorld().getName().equals(world);
    }
}
