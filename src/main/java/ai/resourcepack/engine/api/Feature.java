package ai.resourcepack.engine.api;

/**
 * Behaviour that differs between server versions.
 */
public enum Feature {

    /** Passengers sit at the newer, higher offset above what carries them. */
    MODERN_PASSENGER_OFFSET,

    /** Items carry the custom model data component (floats, colours...) that item models read. */
    CUSTOM_MODEL_DATA_COMPONENT,

    /** The sidebar can leave out the score beside each line. */
    HIDDEN_SCORES

}
