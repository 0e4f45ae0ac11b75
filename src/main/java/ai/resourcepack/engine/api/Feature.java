package ai.resourcepack.engine.api;

/**
 * Behaviour that differs between server versions.
 */
public enum Feature {

    /** Passengers sit at the newer, higher offset above what carries them. */
    MODERN_PASSENGER_OFFSET

}
