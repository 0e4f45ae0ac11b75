package ai.resourcepack.engine.core.vehicle;

import java.util.Objects;

/**
 * Waits a state out before believing it.
 *
 * <p>A state is only believed once it has been asked for unchanged for
 * {@link #TICKS} ticks; any change restarts the wait.</p>
 */
final class StateSettle {

    /** How long a state has to hold before it is believed. */
    static final int TICKS = 4;

    private boolean waiting;
    private String waitingFor;
    private long since;

    /**
     * Whether {@code wanted} has been asked for unchanged for at least
     * {@link #TICKS} ticks. A new value starts its own wait and answers false.
     */
    boolean settled(String wanted, long tick) {
        // The flag keeps a null request made after clear() from matching the cleared null and
        // skipping its wait.
        if (waiting && Objects.equals(wanted, waitingFor)) {
            // First asked at tick 10, the state settles from tick 14 on.
            return tick - since >= TICKS;
        }
        waiting = true;
        waitingFor = wanted;
        since = tick;
        return false;
    }

    /**
     * Forgets the state being waited on, so whatever comes next has to start its
     * own waiting.
     */
    void clear() {
        waiting = false;
        waitingFor = null;
        since = 0L;
    }
}
