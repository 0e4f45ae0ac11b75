/*
 * Handle to one stinger playing on one player, used to release, query or cancel it.
 */
package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;

public interface StingerPlay {
    ContentId id();

    Player player();

    void release();

    boolean isCovered();

    boolean isFinished();

    void cancel();
}
