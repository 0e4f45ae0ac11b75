package ai.resourcepack.engine.api;

import java.util.Optional;

/**
 * A registered icon, read from {@link Icons#info(ContentId)}: the glyph it draws as, the name that
 * stands for it in text as {@code :name:}, and the permission a player needs to use it in chat.
 *
 * @param id         the content id
 * @param name       the name written between colons
 * @param character  the glyph
 * @param width      how far the glyph moves the text on, in pixels
 * @param permission the permission a player needs besides the chat one, when any
 */
public record IconInfo(ContentId id, String name, String character, int width, Optional<String> permission) {

    /** What a player types for it: {@code :name:}. */
    public String shortcut() {
        return ":" + name + ":";
    }
}
