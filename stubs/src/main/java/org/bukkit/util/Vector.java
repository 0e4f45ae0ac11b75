// Stand-in for Bukkit's Vector (the real API is not served here): only the members RPEngine calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** Stand-in for Bukkit's mutable Vector. */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector(int x, int y, int z) { this((double) x, (double) y, (double) z); }

    public Vector(float x, float y, float z) { this((double) x, (double) y, (double) z); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vector setX(double x) { this.x = x; return this; }

    public Vector setY(double y) { this.y = y; return this; }

    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public Vector multiply(int m) { return multiply((double) m); }

    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double length() { return Math.sqrt(lengthSquared()); }

    public double distance(Vector v) { return clone().subtract(v).length(); }

    public double distanceSquared(Vector v) { return clone().subtract(v).lengthSquared(); }

    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }

    public Vector crossProduct(Vector v) {
        double nx = y * v.z - v.y * z, ny = z * v.x - v.z * x, nz = x * v.y - v.x * y;
        x = nx; y = ny; z = nz;
        return this;
    }

    public Vector getCrossProduct(Vector v) { return clone().crossProduct(v); }

    /**
     * A zero-length vector is returned unchanged here, whereas Bukkit divides by the length and
     * gives NaN components; for example, (0,0,0) stays (0,0,0) instead of becoming (NaN,NaN,NaN).
     */
    public Vector normalize() {
        double length = length();
        return length == 0 ? this : multiply(1 / length);
    }

    public Vector zero() { x = y = z = 0; return this; }

    public boolean isZero() { return x == 0 && y == 0 && z == 0; }

    public float angle(Vector other) {
        double dot = Math.min(Math.max(dot(other) / (length() * other.length()), -1.0), 1.0);
        return (float) Math.acos(dot);
    }

    public Vector rotateAroundY(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x + sin * z, nz = -sin * x + cos * z;
        x = nx; z = nz;
        return this;
    }

    public Vector rotateAroundX(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double ny = cos * y - sin * z, nz = sin * y + cos * z;
        y = ny; z = nz;
        return this;
    }

    public Vector rotateAroundZ(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double nx = cos * x - sin * y, ny = sin * x + cos * y;
        x = nx; y = ny;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    public Location toLocation(World world, float yaw, float pitch) { return new Location(world, x, y, z, yaw, pitch); }

    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }

    public void checkFinite() {
        if (!isFinite()) throw new IllegalArgumentException("not finite: " + this);
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Compares the components exactly, whereas Bukkit counts two vectors equal when each component
     * differs by less than 0.000001; for example, (0.1+0.2,0,0) equals (0.3,0,0) only in Bukkit.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
