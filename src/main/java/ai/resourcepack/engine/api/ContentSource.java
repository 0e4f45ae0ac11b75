package ai.resourcepack.engine.api;

/**
 * Where a namespace's content came from.
 */
public enum ContentSource {

    /** Hand-written definitions pushed through the API. */
    AUTHORED,

    /** Modules authored in the studio. */
    STUDIO,

    /** Embedded bundles. */
    EMBEDDED

}
