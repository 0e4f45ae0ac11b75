package ai.resourcepack.engine.api;

/**
 * A quadrant of a vehicle's footprint — its front/rear × left/right corner.
 */
public enum VehicleCorner {

    /** Front-left. */
    FRONT_LEFT,
    /** Front-right. */
    FRONT_RIGHT,
    /** Rear-left. */
    REAR_LEFT,
    /** Rear-right. */
    REAR_RIGHT;

    /** {@code true} for a front corner. */
    public boolean front() {
        return this == FRONT_LEFT || this == FRONT_RIGHT;
    }

    /** {@code true} for a left corner. */
    public boolean left() {
        return this == FRONT_LEFT || this == REAR_LEFT;
    }

    /** The diagonally opposite corner. */
    public VehicleCorner opposite() {
        // Flips both front/rear and left/right, so applying it twice returns the original corner.
        return switch (this) {
            case FRONT_LEFT -> REAR_RIGHT;
            case FRONT_RIGHT -> REAR_LEFT;
            case REAR_LEFT -> FRONT_RIGHT;
            case REAR_RIGHT -> FRONT_LEFT;
        };
    }

    /**
     * The quadrant a body-relative horizontal coordinate lands in — {@code x>=0} is a right
     * corner and {@code z>=0} a front one. A non-finite coordinate reads as 0.
     *
     * @param x the body-relative X (right positive)
     * @param z the body-relative Z (forward positive)
     * @return its quadrant
     */
    public static VehicleCorner of(double x, double z) {
        // NaN and infinities read as 0, so a non-finite input lands on the front or right side.
        if (!Double.isFinite(x)) x = 0;
        if (!Double.isFinite(z)) z = 0;
        // Zero counts as front and right: (0,0) is FRONT_RIGHT, (-1,0) is FRONT_LEFT and (0,-1) is
        // REAR_RIGHT.
        return z >= 0 ? (x < 0 ? FRONT_LEFT : FRONT_RIGHT) : (x < 0 ? REAR_LEFT : REAR_RIGHT);
    }
}
