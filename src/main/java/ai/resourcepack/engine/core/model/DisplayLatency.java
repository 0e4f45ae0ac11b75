package ai.resourcepack.engine.core.model;

/**
 * Timing shared by the display smoothing, written once so its users compute the same values.
 */
public final class DisplayLatency {

    /** Update interval of the entity tracker, in ticks. */
    public static final int TRACKED_ENTITY_TICKS = 3;

    private DisplayLatency() {
    }

    /** Glide length for a send period of {@code sendPeriodTicks} ticks (at least 1), one tick longer than it. */
    public static int glideTicks(final int sendPeriodTicks) {
        // A period below 1 counts as 1, so 3 gives 4 and 0 or less gives 2.
        return Math.max(1, sendPeriodTicks) + 1;
    }
}
