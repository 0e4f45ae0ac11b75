package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;

/**
 * Informational messages the emote library sends to players.
 */
public interface EmoteMessages {

    /** A player was pulled into an emote by another. */
    void pulledIn(Player puller, Player pulled, String emoteId);

    /** An emote stopped for a player. */
    void stopped(Player player, boolean broadcast);

    /** A player was restored after an interruption. */
    void restoredAfterInterruption(Player player);

}
