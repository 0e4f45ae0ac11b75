package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * The set of content loaded from every source, in one place.
 *
 * <p>
 * Other addons read from this when they want to know "what exists" without caring where it came from.
 *
 * <p>
 * Everything here is a read.
 */
public interface ContentRegistry {

    /** Every namespace, whatever the source. */
    Set<String> namespaces();

    /** Where a namespace's content came from, or nothing when it is unknown. */
    Optional<ContentSource> sourceOf(String namespace);

    /** Every reference, across every source. */
    Collection<ContentId> ids();

    /** Every reference of one kind, across every source. */
    Collection<ContentId> ids(ContentKind kind);

    /** Every reference one namespace owns. */
    Collection<ContentId> idsIn(String namespace);

    /** The entry behind a reference, or nothing. */
    Optional<ContentEntry> entry(ContentId id);

    /** The entry behind a name. */
    Optional<ContentEntry> entry(String name);

    /** Whether a reference resolves to anything. */
    boolean contains(ContentId id);

    /** Whether a reference resolves, and to the given kind. */
    boolean contains(ContentId id, ContentKind kind);

}
