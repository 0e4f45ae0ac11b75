package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.MobState;

/**
 * The one small piece of brain every mob carries: which state its model should be showing right
 * now. Pure logic, no Bukkit, so it can be tested without a server.
 *
 * <p>The rule is the one that keeps a mob from flickering. A one-shot state is something that
 * <em>happened</em>, so it plays until it ends; when it ends, the mob settles back into whatever
 * it is doing then, not whatever it was doing when the one-shot started. The everyday loop states
 * are different: the mob's current loop is held until the newly desired one has been asked for
 * two scans in a row, so a single odd scan does not flash the animation once. And death is last:
 * once a mob's death has been accepted, nothing changes its state again.
 */
final class MobBrain {

    /** How many consecutive scans a new loop state must be desired before the mob changes loop. */
    static final int SETTLE = 2;

    /** The one-shot playing right now, or null; while set, it is what the model shows. */
    private MobState oneShot;
    /** The tick at which the current one-shot ends. */
    private long oneShotEnds;
    /** The loop the model is currently showing when no one-shot is playing. */
    private MobState loop;
    /** Whether the loop has been set at least once. */
    private boolean loopKnown;
    /** A new loop state waiting for its settle. */
    private MobState pending;
    /**
     * Consecutive scans the pending state has been desired. It resets to 0 whenever the loop
     * changes or the desired state matches the shown loop.
     */
    private int pendingFor;
    /** The death has played; nothing further happens to this mob. */
    private boolean dead;

    /** What the model should be showing right now. */
    MobState showing() {
        return oneShot != null ? oneShot : loop;
    }

    boolean dead() {
        return dead;
    }

    /**
     * A one-shot wants to play. Accepted when the mob is alive and no earlier-ordered one-shot is
     * still playing, for as long as the given length. Death accepted at all is what makes the mob
     * dead forever after.
     *
     * @return true if the state should be pushed to the model now.
     */
    boolean trigger(MobState state, long now, long lengthTicks) {
        if (state == null || !state.oneShot() || dead) {
            return false;
        }
        // Only a still-playing one-shot with a smaller ordinal blocks. One of equal or larger
        // ordinal is replaced, and the new one restarts the clock.
        if (oneShot != null && now < oneShotEnds && oneShot.ordinal() < state.ordinal()) {
            return false; // an earlier-ordered one-shot is still playing; let it finish
        }
        oneShot = state;
        // A length of zero or less still plays for one tick: at now 100 with length 0, it ends at
        // 101.
        oneShotEnds = now + Math.max(1, lengthTicks);
        if (state == MobState.DEATH) {
            dead = true;
        }
        return true;
    }

    /**
     * One scan's worth of thinking. While a one-shot plays, the loop still settles but is not
     * shown until the one-shot ends.
     *
     * @return true if the shown state changed and must be pushed to the model.
     */
    boolean tick(long now, MobState desired) {
        // This return comes before the clearing below, so a death one-shot is never cleared and
        // showing() stays on it.
        if (dead) {
            return false;
        }
        // Returns true even when the new loop equals the old one, because the shown state moves
        // off the one-shot.
        if (oneShot != null && now >= oneShotEnds) {
            oneShot = null;
            // Settle into the loop that belongs to right now, not the one held when we started.
            loop = desired;
            loopKnown = true;
            pending = null;
            pendingFor = 0;
            return true;
        }
        if (!loopKnown) {
            loopKnown = true;
            loop = desired;
            // Under a one-shot the loop is not shown, so nothing is pushed yet.
            return oneShot == null;
        }
        if (desired == loop) {
            pending = null;
            pendingFor = 0;
            return false;
        }
        if (desired == pending) {
            pendingFor++;
        } else {
            pending = desired;
            pendingFor = 1;
        }
        // With SETTLE 2, scans B, B switch on the second B. Scans B, C, B never switch, because C
        // restarts the count.
        if (pendingFor < SETTLE) {
            return false;
        }
        loop = desired;
        pending = null;
        pendingFor = 0;
        // A loop changed under a one-shot is pushed when that one-shot ends.
        return oneShot == null;
    }
}
