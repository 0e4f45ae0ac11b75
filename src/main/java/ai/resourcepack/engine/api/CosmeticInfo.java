package ai.resourcepack.engine.api;

/**
 * A catalogue entry for a cosmetic piece ({@link Cosmetics#info}).
 *
 * @param id   the piece
 * @param name the piece's name
 * @param slot the slot this piece occupies
 */
public record CosmeticInfo(ContentId id, String name, String slot) {
}
