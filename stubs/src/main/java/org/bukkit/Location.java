// Stand-in for Bukkit's Location (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** Stand-in for Bukkit's Location: a world, a position and a facing. */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }

    public void setWorld(World world) { this.world = world; }

    public boolean isWorldLoaded() { return world != null; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setZ(double z) { this.z = z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    /**
     * Adds the other's coordinates whatever its world; Bukkit throws IllegalArgumentException when
     * the worlds differ, here and in subtract(Location).
     */
    public Location add(Location other) { return add(other.x, other.y, other.z); }

    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }

    public Location subtract(Location other) { return add(-other.x, -other.y, -other.z); }

    public Location multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Location zero() {
        x = y = z = 0;
        return this;
    }

    /**
     * No null or world check; Bukkit throws IllegalArgumentException for a null location or world,
     * or for differing worlds.
     */
    public double distanceSquared(Location other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    public Vector toVector() { return new Vector(x, y, z); }

    public Vector getDirection() {
        double rotX = Math.toRadians(yaw), rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    public Location setDirection(Vector v) {
        double vx = v.getX(), vz = v.getZ();
        if (vx == 0 && vz == 0) {
            pitch = v.getY() > 0 ? -90 : 90;
            return this;
        }
        yaw = (float) Math.toDegrees((Math.atan2(-vx, vz) + Math.PI * 2) % (Math.PI * 2));
        pitch = (float) Math.toDegrees(Math.atan(-v.getY() / Math.sqrt(vx * vx + vz * vz)));
        return this;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Uses ==, so 0.0 equals -0.0 and NaN never matches; Bukkit compares bit patterns instead.
        return other instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(world, x, y, z, yaw, pitch); }

    @Override
    public String toString() {
        // Rounds to two decimals; Bukkit prints the full values.
        return String.format(java.util.Locale.ROOT, "Location{world=%s,x=%.2f,y=%.2f,z=%.2f,yaw=%.1f,pitch=%.1f}",
            world == null ? null : world.getName(), x, y, z, yaw, pitch);
    }
}
