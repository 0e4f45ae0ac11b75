package ai.resourcepack.engine.api;

/**
 * One keyframe of an animated channel: a bone's rotation, position or scale at one moment of an
 * animation ({@link PuppetAnimation}), in the channel named {@code rotation}, {@code position} or
 * {@code scale}.
 */
public final class Keyframe {

    /** How the channel runs from this keyframe to the next. */
    public enum Interpolation {
        /** An even pace. */
        LINEAR,
        /** A smooth curve through the keyframes around it. */
        SMOOTH,
        /** Holds this keyframe's value until the next. */
        STEP
    }

    private final double time;
    private final float x;
    private final float y;
    private final float z;
    private final Interpolation interpolation;

    /**
     * @param time          seconds from the animation's start
     * @param x             the value on x: degrees for a rotation, pixels for a position, a factor for a scale
     * @param y             the value on y
     * @param z             the value on z
     * @param interpolation how it runs to the next keyframe; {@code null} is {@link Interpolation#LINEAR}
     */
    public Keyframe(double time, float x, float y, float z, Interpolation interpolation) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;
        this.interpolation = interpolation == null ? Interpolation.LINEAR : interpolation;
    }

    /** Seconds from the animation's start. */
    public double time() {
        return time;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    /** How the channel runs from this keyframe to the next. */
    public Interpolation interpolation() {
        return interpolation;
    }
}
