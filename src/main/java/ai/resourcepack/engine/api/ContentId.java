package ai.resourcepack.engine.api;

import java.util.Comparator;
import java.util.Optional;

/**
 * A reference to one piece of content, {@code namespace:path}, as the game spells resource
 * locations: a namespace of {@code a-z 0-9 _ . -} and a path that may also hold {@code /}.
 */
public final class ContentId implements Comparable<ContentId> {

    private static final Comparator<ContentId> ORDER =
            Comparator.comparing(ContentId::namespace).thenComparing(ContentId::path);

    private final String namespace;
    private final String path;

    private ContentId(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * The id written as {@code namespace:path}. Empty for null, for text without a colon (a bare
     * name, such as a vanilla material) and for text with characters an id cannot hold.
     */
    public static Optional<ContentId> parse(String text) {
        int colon = text == null ? -1 : text.indexOf(':');
        return colon < 0 ? Optional.empty() : of(text.substring(0, colon), text.substring(colon + 1));
    }

    /** The id of a path in a namespace, or empty when either cannot be part of an id. */
    public static Optional<ContentId> of(String namespace, String path) {
        return isValidNamespace(namespace) && valid(path, true)
                ? Optional.of(new ContentId(namespace, path)) : Optional.empty();
    }

    /** Whether the text is a namespace: not empty, and only lowercase a-z, digits and {@code _ . -}. */
    public static boolean isValidNamespace(String namespace) {
        return valid(namespace, false);
    }

    private static boolean valid(String text, boolean slash) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'
                    || (slash && c == '/'))) {
                return false;
            }
        }
        return true;
    }

    /** The namespace, before the colon. */
    public String namespace() {
        return namespace;
    }

    /** The path, after the colon. */
    public String path() {
        return path;
    }

    @Override
    public int compareTo(ContentId other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContentId id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /** {@code namespace:path}. */
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
