package ai.resourcepack.engine.core.model;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

/**
 * Tracks how far a standing host, such as a polar bear that has reared up,
 * has risen, easing in and out over {@link #STAND_TICKS} ticks.
 */
final class StandingHosts {
    /** Ticks a full rise or sink takes. */
    static final int STAND_TICKS = 6;

    /** {@code isStanding}, looked up by reflection since it may not exist. */
    private static final Method IS_STANDING = find();

    /** A rise in progress, carried from one tick to the next. */
    private static final class Stand {
        long tick;

        int steps;
    }

    /** Rises in progress, by host; a host fully down is removed. */
    private final Map<UUID, Stand> stands = new ConcurrentHashMap<>();

    /** Finds {@code PolarBear.isStanding}, or null when it is not available. */
    private static Method find() {
        try {
            Class<?> type = Class.forName("org.bukkit.entity.PolarBear");
            return type.getMethod("isStanding");
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null;
        }
    }

    /**
     * The height the host has risen by right now. Zero for anything that
     * cannot stand and for a host that is fully down.
     */
    float rise(Entity host) {
        // Zero when the method is missing or the host is not of the type that declares it.
        if (IS_STANDING == null || !IS_STANDING.getDeclaringClass().isInstance(host)) {
            return 0;
        }
        boolean standing;
        try {
            // Only an actual true counts as standing; null or false does not.
            standing = Boolean.TRUE.equals(IS_STANDING.invoke(host));
        } catch (ReflectiveOperationException | RuntimeException dealtWith) {
            return 0;
        }
        long now = host.getWorld().getGameTime();
        Stand stand = stands.computeIfAbsent(host.getUniqueId(), id -> new Stand());
        // A first look counts as one tick, so a host that starts to stand eases up; after that the
        // ticks passed since the last look count in full, capped at a whole rise.
        int elapsed = stand.tick == 0 ? 1
                : (int) Math.min(STAND_TICKS, Math.max(0, now - stand.tick));
        stand.tick = now;
        stand.steps = step(stand.steps, standing, elapsed);
        // Drop the entry once the host is fully down.
        if (stand.steps == 0 && !standing) stands.remove(host.getUniqueId());
        return rise(host.getHeight(), stand.steps);
    }

    /** Clamped to the range: rising while standing, sinking otherwise. */
    static int step(int steps, boolean standing, int elapsed) {
        // For example, steps 4, standing, elapsed 3 gives 7, clamped to 6.
        int next = steps + (standing ? elapsed : -elapsed);
        return Math.max(0, Math.min(STAND_TICKS, next));
    }

    /** The share of the height reached after that many steps. */
    static float rise(double height, int steps) {
        // For example, height 1.4 after 3 of 6 steps gives 0.7.
        return (float) (height * steps / STAND_TICKS);
    }
}
