package ai.resourcepack.engine.core.object;

/** Pure helpers for the 3D-object custom-model-data colour (no entity maths). */
public final class ObjectControls {

    /** Animation period in ticks. */
    public static final int PERIOD = 4000;
    /** The settled colour at the period's end. */
    public static final int SETTLED = PERIOD;
    /** Ticks after a state change after which the object is settled. */
    public static final int SETTLE_AFTER = 3600;

    private ObjectControls() {
    }

    /**
     * The custom-model-data colour for a runtime: {@code seed<<20 | previous<<16 | state<<12 | t}.
     * Before the first transition ({@code start < 0}) the time pins to the settled frame.
     */
    public static int color(int state, int previous, long startTick, int seed) {
        // Before the first change, or once settled, time is 4000; otherwise it is the start tick
        // mod 4000, e.g. 10050 gives 2050.
        int time = startTick < 0L ? SETTLED : (int) Math.floorMod(startTick, (long) PERIOD);
        // Time stays below 4096, so it fits under the state bits at 12.
        return (nibble(seed) << 20) | (nibble(previous) << 16) | (nibble(state) << 12) | time;
    }

    private static int nibble(int value) {
        return Math.max(0, Math.min(15, value));
    }
}
