package ai.resourcepack.engine.core;

import ai.resourcepack.engine.core.serve.PromptText;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;

/**
 * Colours text with the installed text effects.
 */
public final class TextColours {

    private TextColours() {
    }

    /** The text in legacy form, formatted with every installed text effect; empty for null or empty text. */
    public static String colour(String text) {
        // Null and empty text skip conversion entirely, so callers always get a non-null string.
        return text == null || text.isEmpty()
                ? "" : TextEffectCatalogue.formatInstalled(PromptText.toLegacy(text));
    }
}
