package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.core.version.Vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * The geometry of skills: attribute reads, scatters, leaps and the point shapes.
 *
 * <p>Facing is the location's yaw only (Minecraft's: 0 looks along +Z), so shapes lie flat
 * whatever the pitch. Every location handed back is a new one.
 */
final class SkillMath {

    /** The golden angle, which spreads points evenly round a circle or over a sphere. */
    private static final double GOLDEN = Math.PI * (3 - Math.sqrt(5));

    private SkillMath() {}

    /** The max-health attribute's value, 20 when absent. */
    static double maxHealth(LivingEntity body) {
        return attribute(body, Vanilla.maxHealth(), 20);
    }

    /** How far the mob notices targets, 16 when the attribute is absent. */
    static double followRange(LivingEntity body) {
        return attribute(body, Vanilla.attribute("follow_range"), 16);
    }

    private static double attribute(LivingEntity body, Optional<Attribute> attribute, double otherwise) {
        AttributeInstance instance = attribute.map(body::getAttribute).orElse(null);
        return instance == null ? otherwise : instance.getValue();
    }

    /** A random point on the flat band between {@code min} and {@code max} round the centre. */
    static Location scatter(Location centre, double min, double max, Random random) {
        double low = Math.max(0, Math.min(min, max)), high = Math.max(min, max);
        // Drawn by area, so the band is evenly covered rather than crowded at its middle.
        double r = Math.sqrt(low * low + random.nextDouble() * (high * high - low * low));
        double a = random.nextDouble() * Math.PI * 2;
        return centre.clone().add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /**
     * The velocity that carries a body from {@code from} towards {@code to}: just enough to
     * cover the flat distance against air drag (about 0.09 of it a tick), with a lift for the
     * arc and any climb, no part above {@code velocity}.
     */
    static Vector leap(Location from, Location to, double velocity) {
        Vector way = to.toVector().subtract(from.toVector());
        double flat = Math.sqrt(way.getX() * way.getX() + way.getZ() * way.getZ());
        Vector out = flat < 1e-6 ? new Vector() : way.clone().setY(0).multiply(Math.min(velocity, flat * 0.09) / flat);
        out.setY(Math.min(velocity, 0.4 + flat * 0.03 + Math.max(0, way.getY()) * 0.1));
        return out;
    }

    /** {@code points} locations evenly round a flat circle. */
    static List<Location> ring(Location centre, double radius, int points) {
        List<Location> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            out.add(centre.clone().add(Math.cos(a) * radius, 0, Math.sin(a) * radius));
        }
        return out;
    }

    /** {@code points} locations spread evenly over a sphere's surface. */
    static List<Location> sphere(Location centre, double radius, int points) {
        List<Location> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double y = points == 1 ? 0 : 1 - 2.0 * i / (points - 1);
            double r = Math.sqrt(1 - y * y);
            double a = GOLDEN * i;
            out.add(centre.clone().add(Math.cos(a) * r * radius, y * radius, Math.sin(a) * r * radius));
        }
        return out;
    }

    /**
     * {@code points} locations spread evenly over the flat sector in front of {@code from},
     * {@code angle} degrees wide and {@code range} deep.
     */
    static List<Location> cone(Location from, double angle, double range, int points) {
        List<Location> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // Depth by area, so the far end is no sparser than the near; the turn by the golden
            // ratio, so neighbours fall apart.
            double depth = range * Math.sqrt((i + 0.5) / points);
            double turn = ((i * GOLDEN / (Math.PI * 2)) % 1 - 0.5) * angle;
            Location facing = from.clone();
            facing.setYaw((float) (from.getYaw() + turn));
            out.add(forward(facing, depth, 0));
        }
        return out;
    }

    /** Whether {@code to} lies within {@code angle} degrees (the whole width) of where {@code from} faces. */
    static boolean inCone(Location from, Location to, double angle) {
        Vector way = to.toVector().subtract(from.toVector()).setY(0);
        if (way.lengthSquared() < 1e-9) return true;
        double yaw = Math.toRadians(from.getYaw());
        Vector facing = new Vector(-Math.sin(yaw), 0, Math.cos(yaw));
        return Math.toDegrees(facing.angle(way)) <= angle / 2;
    }

    /** The location moved {@code forward} blocks along its facing and {@code side} to its right. */
    static Location forward(Location at, double forward, double side) {
        double yaw = Math.toRadians(at.getYaw());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Facing +Z, the right hand is -X.
        return at.clone().add(fx * forward - fz * side, 0, fz * forward + fx * side);
    }
}
