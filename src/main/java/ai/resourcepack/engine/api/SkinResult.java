package ai.resourcepack.engine.api;

/** Result of applying a skin to a player. */
public enum SkinResult {
    /** The skin was applied. */
    APPLIED,
    /** Applying skins needs Paper. */
    NEEDS_PAPER,
    /** The skin was invalid. */
    INVALID,
    /** The operation failed. */
    FAILED
}
