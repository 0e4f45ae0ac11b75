package ai.resourcepack.engine.api;

/**
 * Where on a vehicle an impact landed.
 */
public enum VehicleImpactArea {

    /** The front. */
    FRONT,
    /** The rear. */
    REAR,
    /** The left side. */
    LEFT,
    /** The right side. */
    RIGHT,
    /** The underside. */
    UNDERSIDE,
    /** The impact point could not be determined. */
    UNKNOWN
}
