package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.Feature;
import ai.resourcepack.engine.core.version.Compatibility;

/**
 * The vertical offsets between a carrier and the passenger the server seats on it, kept in one
 * place so every side uses the same numbers.
 */
public final class MountOffset {

    /** The passenger offset on a server with {@link Feature#MODERN_PASSENGER_OFFSET}. */
    public static final double MODERN = 0.7;

    /** The passenger offset on a server without it. */
    public static final double LEGACY = 0.45;

    /** The small stand's attachment height, subtracted for a vehicle seat. */
    public static final double SMALL_STAND_ATTACHMENT = 0.74;

    private MountOffset() {
    }

    /**
     * The offset this server lifts passengers by. A null compatibility reads as legacy.
     */
    public static double forServer(Compatibility compatibility) {
        // A null compatibility reads as a server without the modern offset.
        return compatibility != null && compatibility.has(Feature.MODERN_PASSENGER_OFFSET)
                ? MODERN
                : LEGACY;
    }

    /**
     * The passenger offset for a vehicle seat: the server's passenger offset less the small stand
     * attachment.
     */
    public static double forVehicleSeat(Compatibility compatibility) {
        boolean modern = compatibility != null
                && compatibility.has(Feature.MODERN_PASSENGER_OFFSET);
        // This can be negative: 0.7 - 0.74 = -0.04 on modern servers, and 0.45 - 0.74 = -0.29
        // otherwise.
        return (modern ? MODERN : LEGACY) - SMALL_STAND_ATTACHMENT;
    }
}
