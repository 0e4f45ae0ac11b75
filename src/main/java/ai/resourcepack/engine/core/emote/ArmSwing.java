package ai.resourcepack.engine.core.emote;

import org.joml.Matrix4f;

/**
 * An arm swing as a function of time: a forward pitch (about X) and a slight
 * roll (about Z), rising and easing back to rest.
 */
final class ArmSwing {

    /** The swing length, in ticks. */
    static final int SWING_TICKS = 6;

    /** Peak forward pitch (rad). */
    private static final float PITCH_PEAK = 1.2f;
    /** Peak roll (rad), sign flipped for the off hand. */
    private static final float ROLL_PEAK = -0.4f;

    /** No swing ever started. */
    static final long NOT_SWINGING = Long.MIN_VALUE;

    private ArmSwing() {}

    /** Progress through the swing, nominally 0..1, from the attack's start tick and now. */
    static double progress(long startTick, long nowTick) {
        // The +1 counts the start tick as the first step. Start gives 1/6, start+5 gives 1.0, and
        // start+6 gives 7/6, which pitch and roll treat as rest.
        return (nowTick - startTick + 1) / (double) SWING_TICKS;
    }

    /** Whether a swing started at {@code startTick} is still under way at {@code nowTick}. */
    static boolean running(long startTick, long nowTick) {
        // NOT_SWINGING is checked before subtracting, since nowTick minus Long.MIN_VALUE
        // overflows.
        if (startTick == NOT_SWINGING || nowTick < startTick) {
            return false;
        }
        return nowTick - startTick < SWING_TICKS;
    }

    /** The forward pitch for {@code progress}, eased and rising-then-falling. */
    static float pitch(double progress) {
        if (progress <= 0.0 || progress > 1.0) {
            return 0.0f;
        }
        // Ease-out makes the pitch peak early. It is highest at progress ≈ 0.159, and at 1/6 it is
        // already ≈ 1.198 rad, then it falls back to 0 at 1.0.
        double eased = 1.0 - Math.pow(1.0 - progress, 4.0);
        return (float) (Math.sin(eased * Math.PI) * PITCH_PEAK);
    }

    /** The roll for {@code progress}; the sign is flipped for the off hand. */
    static float roll(double progress, boolean offHand) {
        if (progress <= 0.0 || progress > 1.0) {
            return 0.0f;
        }
        // Roll is not eased and peaks at progress 0.5, which is -0.4 rad for the main hand.
        double proper = Math.sin(progress * Math.PI) * ROLL_PEAK;
        return (float) (offHand ? -proper : proper);
    }

    /**
     * Rotates {@code m} by the swing about the pivot, given in pixels (16 per
     * block, centred on 8). Does nothing without a three-element pivot or when
     * the swing is at rest.
     *
     * @param m        the transform, mutated in place
     * @param pivot    the point the arm rotates about
     * @param progress the swing's progress ({@link #progress(long, long)})
     * @param offHand  {@code true} for the off arm
     */
    static void applyTo(Matrix4f m, float[] pivot, double progress, boolean offHand) {
        if (pivot == null || pivot.length != 3) {
            return;
        }
        float pitch = pitch(progress);
        float roll = roll(progress, offHand);
        if (pitch == 0.0f && roll == 0.0f) {
            return;
        }
        // Pixels become blocks centred on 0: pivot 8 gives 0, and pivot 16 gives 0.5.
        float px = (pivot[0] - 8f) / 16f;
        float py = (pivot[1] - 8f) / 16f;
        float pz = (pivot[2] - 8f) / 16f;
        // JOML post-multiplies, so a point is moved to the pivot's origin, rotated, then moved
        // back. The rotation is about the pivot.
        m.translate(px, py, pz);
        m.rotateX(pitch);
        m.rotateZ(roll);
        m.translate(-px, -py, -pz);
    }
}
