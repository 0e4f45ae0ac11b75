package ai.resourcepack.engine.api;

import java.util.Optional;

/**
 * Content declared for one namespace.
 *
 * <p>
 * This is the handle for writing into a claimed namespace; read the content through {@link ContentRegistry}.
 */
public interface Namespace {

    /** The namespace. */
    String name();

    /** Where this namespace's content came from. */
    ContentSource source();

    /**
     * Declares one definition into this namespace.
     *
     * @param kind the kind the definition belongs to
     * @param definition the definition
     * @return the entry, or empty when nothing was defined
     */
    Optional<ContentEntry> define(ContentKind kind, String definition);

    /** Releases this namespace and its definitions. */
    void release();

    /** Whether this handle still holds its claim. */
    boolean active();

}
