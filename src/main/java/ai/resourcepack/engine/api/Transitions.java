package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Access to the registered transitions.
 */
public interface Transitions {

    /**
     * The registered transition ids.
     *
     * @return the ids
     */
    List<ContentId> ids();

    /**
     * Looks up a transition's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<TransitionInfo> info(ContentId id);

    /**
     * Looks up a transition by its id path.
     *
     * @param path the id path
     * @return its info, or empty if none has that path
     */
    Optional<TransitionInfo> find(String path);

    /**
     * Whether a player may play a transition now.
     *
     * @param player the player
     * @param id     the transition id
     * @return {@code true} when a play would start
     */
    boolean canPlay(Player player, ContentId id);

    /**
     * Plays a transition for a player, running {@code action} once the screen is
     * covered.
     *
     * @param player the player
     * @param id     the transition id
     * @param action run while covered
     * @return the active play, or empty when nothing started
     */
    Optional<TransitionPlay> play(Player player, ContentId id, Runnable action);

    /**
     * Plays a transition for a player with an extra hold.
     *
     * @param player the player
     * @param id     the transition id
     * @param hold   extra ticks held while covered
     * @param action run while covered
     * @return the active play, or empty when nothing started
     */
    Optional<TransitionPlay> play(Player player, ContentId id, int hold, Runnable action);

    /**
     * Covers a player's screen with a transition.
     *
     * @param player the player
     * @param id     the transition id
     * @param action run once the cover is active
     * @return the active play, or empty when nothing started
     */
    Optional<TransitionPlay> cover(Player player, ContentId id, Runnable action);

    /**
     * The play currently running for a player.
     *
     * @param player the player
     * @return the active play, if any
     */
    Optional<TransitionPlay> playing(Player player);

    /**
     * Ends whatever transition is playing for a player.
     *
     * @param player the player
     * @return {@code true} when a play was ended
     */
    boolean stop(Player player);
}
