package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

/**
 * The icon registry: each icon maps to a glyph, and {@link #format} swaps {@code :name:} tokens for the glyph
 * characters.
 */
public interface Icons {

    /** The icons in the pack. */
    Collection<ContentId> ids();

    /** Describes an icon. */
    Optional<IconInfo> info(ContentId id);

    /** Describes an icon by name. */
    Optional<IconInfo> info(String name);

    /** The glyph for an icon. Empty when the icon isn't known. */
    Optional<String> character(ContentId id);

    /** The glyph for an icon resolved against the pack installed right now. Same contract as {@link #character}. */
    default Optional<String> characterNow(final ContentId id) {
        // Without an override, this is exactly character(id), with no separate lookup against the
        // installed pack.
        return character(id);
    }

    /** The text with every {@code :name:} token swapped for its icon glyph. */
    String format(String text);

    /** {@link #format(String)} resolved against the pack installed right now. */
    default String formatNow(final String text) {
        // Without an override, this is exactly format(text).
        return format(text);
    }

}
