/*
 * Public operations for stingers: list them, look them up by id or typed name, check whether a
 * player can play one, start it with a callback for when the screen is covered, and query or stop
 * a player's current play.
 */
package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

public interface Stingers {
    List<ContentId> ids();

    Optional<StingerInfo> info(ContentId id);

    Optional<StingerInfo> find(String name);

    boolean canPlay(Player player, ContentId id);

    Optional<StingerPlay> play(Player player, ContentId id, Runnable whenCovered);

    Optional<StingerPlay> play(Player player, ContentId id, int holdTicks, Runnable whenCovered);

    Optional<StingerPlay> cover(Player player, ContentId id, Runnable whenCovered);

    Optional<StingerPlay> playing(Player player);

    boolean stop(Player player);
}
