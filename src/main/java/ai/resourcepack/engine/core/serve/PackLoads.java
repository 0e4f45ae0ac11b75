package ai.resourcepack.engine.core.serve;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What each player's game said of the packs it was sent, by pack id: loaded, or declined.
 */
public final class PackLoads {
    private final Map<UUID, Set<UUID>> loaded = new ConcurrentHashMap<>();
    private final Set<UUID> declined = ConcurrentHashMap.newKeySet();

    /** The player's game has loaded the pack. */
    public void confirmed(UUID player, UUID pack) {
        loaded.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet()).add(pack);
    }

    /** The player turned the pack down. */
    public void declined(UUID player, UUID pack) {
        unloaded(player, pack);
        declined.add(player);
    }

    public boolean loaded(UUID player, UUID pack) {
        Set<UUID> mine = loaded.get(player);
        return mine != null && mine.contains(pack);
    }

    /** Whether the player turned down any pack since joining, so they are not asked again until they rejoin. */
    public boolean declinedAny(UUID player) {
        return declined.contains(player);
    }

    /** A new build of the pack went out, so what was said of the last one no longer holds. */
    public void unloaded(UUID player, UUID pack) {
        Set<UUID> mine = loaded.get(player);
        if (mine != null) mine.remove(pack);
    }

    public void forget(UUID player) {
        loaded.remove(player);
        declined.remove(player);
    }
}
