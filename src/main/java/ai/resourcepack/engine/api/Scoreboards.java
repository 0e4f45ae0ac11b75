package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * The registry of scoreboards — the sidebar definitions a player sees.
 */
public interface Scoreboards {

    /**
     * The registered scoreboard ids.
     *
     * @return the ids
     */
    Collection<ContentId> ids();

    /**
     * Looks up a scoreboard's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<ScoreboardInfo> info(ContentId id);

    /**
     * Shows a sidebar to a player.
     *
     * @param player the player
     * @param id the scoreboard
     * @return {@code true} if it was showing afterwards
     */
    boolean show(Player player, ContentId id);

    /**
     * Hides whatever sidebar a player shows.
     *
     * @param player the player
     */
    void reset(Player player);

    /**
     * Hides the sidebar for a player, or clears that hide.
     *
     * @param player the player
     * @param hidden {@code true} to hide, {@code false} to allow showing again
     */
    void setHidden(Player player, boolean hidden);

    /**
     * Whether a player has been hidden by {@link #setHidden}.
     *
     * @param player the player
     * @return {@code true} if hidden
     */
    boolean hidden(Player player);

    /**
     * The sidebar a player currently shows.
     *
     * @param player the player
     * @return its id, or empty while no sidebar shows
     */
    Optional<ContentId> showing(Player player);
}
