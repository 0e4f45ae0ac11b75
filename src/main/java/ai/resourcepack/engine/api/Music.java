package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Player;

/** The registry of music and what each player hears. */
public interface Music {

    /** Music ids in the pack. */
    Collection<ContentId> ids();

    /** Describes a music entry. */
    Optional<MusicInfo> info(ContentId id);

    /** Starts music for a player. */
    boolean play(Player player, ContentId id);

    /** Stops whatever is playing for a player. */
    void stop(Player player);

    /** Skips to the next track for a player. */
    boolean skip(Player player);

    /** The music playing for a player, or empty. */
    Optional<ContentId> playing(Player player);

    /** The track a player is hearing, or empty. */
    Optional<ContentId> track(Player player);

}
