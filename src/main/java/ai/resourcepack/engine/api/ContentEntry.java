package ai.resourcepack.engine.api;

/**
 * One piece of content as the registry knows it: its reference and its kind.
 *
 * @param id   the reference
 * @param kind what it is
 */
public record ContentEntry(ContentId id, ContentKind kind) {
}
