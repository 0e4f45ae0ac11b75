package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

/**
 * Access to the registered text effects.
 */
public interface TextEffects {

    /**
     * The registered effect ids.
     *
     * @return the ids
     */
    List<ContentId> ids();

    /**
     * Looks up an effect's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<TextEffectInfo> info(ContentId id);

    /**
     * Looks up an effect by its id path.
     *
     * @param path the id path
     * @return its info, or empty if no effect has that path
     */
    Optional<TextEffectInfo> find(String path);

    /**
     * Applies an effect to text.
     *
     * @param id   the effect id
     * @param text the text
     * @return the text with the effect applied
     */
    String apply(ContentId id, String text);

    /**
     * Formats text, resolving its text-effect placeholders.
     *
     * @param text the input
     * @return the formatted text
     */
    String format(String text);
}
