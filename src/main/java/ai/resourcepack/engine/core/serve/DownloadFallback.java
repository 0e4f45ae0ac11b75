package ai.resourcepack.engine.core.serve;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks each pack send per player and reports when a send that went through the pack host
 * failed its download after being accepted, so the caller can fall back to serving it locally.
 */
public final class DownloadFallback {
    /** Slot for a send or reply that carries no pack id. */
    private static final UUID SLOT = new UUID(0L, 0L);

    private static final class Send {
        /** Whether this send pointed the client at the pack host. */
        final boolean packHost;
        /** How many {@code ACCEPTED} replies this send has had. */
        int accepted;
        /** Set once a final outcome has been scored for this send. */
        boolean ended;

        Send(boolean packHost) {
            this.packHost = packHost;
        }
    }

    private final Map<UUID, Map<UUID, Send>> sends = new ConcurrentHashMap<>();
    /** Players whose packs are served from the local host. */
    private final Set<UUID> local = ConcurrentHashMap.newKeySet();

    /** A send covering {@code pack} went out to {@code player}; {@code packHost} flags a pack-host URL. */
    public void sent(UUID player, UUID pack, boolean packHost) {
        if (player == null) return;
        // A new send replaces any earlier record in the same slot, so its accepted count and ended
        // flag start over.
        sends.computeIfAbsent(player, key -> new ConcurrentHashMap<>()).put(key(pack), new Send(packHost));
    }

    /** The send for {@code pack} is no longer tracked. */
    public void removed(UUID player, UUID pack) {
        Map<UUID, Send> mine = player == null ? null : sends.get(player);
        if (mine != null) mine.remove(key(pack));
    }

    /**
     * Whether {@code status} for {@code pack} is the failure this watches for: a {@code FAILED_DOWNLOAD}
     * after exactly one {@code ACCEPTED} on a pack-host send, for a player not yet served locally.
     * Once an accepted send reaches any status other than {@code DOWNLOADED}, it is scored and then ignored.
     */
    public boolean failedOnPackHost(UUID player, UUID pack, String status) {
        Map<UUID, Send> mine = player == null ? null : sends.get(player);
        Send send = mine == null ? null : mine.get(key(pack));
        // Unknown or already scored sends report nothing, so one send reports its failure at most
        // once.
        if (send == null || send.ended) return false;
        if ("ACCEPTED".equals(status)) {
            send.accepted++;
            return false;
        }
        // Statuses before any ACCEPTED, and DOWNLOADED, leave the send open rather than scoring
        // it.
        if (send.accepted == 0 || "DOWNLOADED".equals(status)) return false;
        // Every other status ends the send, whether or not it is the failure watched for.
        send.ended = true;
        // Two or more ACCEPTED replies rule the send out, as do a send not aimed at the pack host
        // and a player already served locally.
        return "FAILED_DOWNLOAD".equals(status) && send.accepted == 1 && send.packHost
            && !local.contains(player);
    }

    /** From this moment the player's pack is served from the local host. */
    public void serveLocally(UUID player) {
        if (player != null) local.add(player);
    }

    /** The pack has already fallen back to the local host for this player. */
    public boolean local(UUID player) {
        return player != null && local.contains(player);
    }

    /** The player is gone; their records follow. */
    public void forget(UUID player) {
        if (player != null) {
            sends.remove(player);
            local.remove(player);
        }
    }

    /**
     * Index in {@code stack} to resend from: the last one when no failed pack is named, otherwise
     * the failed pack's index ({@code -1} when it is not in the stack).
     */
    static int resendFrom(List<UUID> stack, UUID failed) {
        // An empty stack with no failed pack also gives -1.
        return failed == null ? stack.size() - 1 : stack.indexOf(failed);
    }

    private static UUID key(UUID pack) {
        // All sends and replies without a pack id share one slot, so the latest such send
        // overwrites the previous one.
        return pack == null ? SLOT : pack;
    }
}
