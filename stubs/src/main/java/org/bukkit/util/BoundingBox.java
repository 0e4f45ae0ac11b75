// Stand-in for Bukkit's BoundingBox (the real API is not served here): only the members RPEngine calls.
package org.bukkit.util;

/** Stand-in for Bukkit's BoundingBox: an axis-aligned box. */
public class BoundingBox {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** Where a ray from {@code start} along {@code direction} first meets the box within {@code max}, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double max) {
        Vector d = direction.clone().normalize();
        double near = 0, far = max;
        double[] s = {start.getX(), start.getY(), start.getZ()}, v = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double a = (lo[i] - s[i]) / v[i], b = (hi[i] - s[i]) / v[i];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) return null;
        }
        return new RayTraceResult(start.clone().add(d.multiply(near)));
    }
}
