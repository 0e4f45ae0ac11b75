package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;

/** One transition play. */
public interface TransitionPlay {
    /** The transition being played. */
    ContentId id();
    /** The viewer of this play. */
    Player player();
    /** Releases a held cover. */
    void release();
    /** Whether its cover has become active. */
    boolean isCovered();
    /** Whether this play has ended. */
    boolean isFinished();
    /** Cancels the play. */
    void cancel();
}
