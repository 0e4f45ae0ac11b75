package ai.resourcepack.engine.api;

/**
 * One definition as loaded: the entry it defines, its parsed body, and the file it came from.
 */
public final class ContentDefinition {

    private final ContentEntry entry;
    private final DefinitionNode body;
    private final String origin;

    private ContentDefinition(ContentEntry entry, DefinitionNode body, String origin) {
        this.entry = entry;
        this.body = body;
        this.origin = origin;
    }

    /**
     * @param entry  the entry defined
     * @param body   the parsed body
     * @param origin where it was read, for messages
     */
    public static ContentDefinition of(ContentEntry entry, DefinitionNode body, String origin) {
        return new ContentDefinition(entry, body, origin);
    }

    /** The entry defined. */
    public ContentEntry entry() {
        return entry;
    }

    /** The entry's reference. */
    public ContentId id() {
        return entry.id();
    }

    /** The entry's kind. */
    public ContentKind kind() {
        return entry.kind();
    }

    /** The parsed body. */
    public DefinitionNode body() {
        return body;
    }

    /** Where it was read, such as {@code mypack/objects/nuke.yml}. */
    public String origin() {
        return origin;
    }
}
