package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Packs a player holds elsewhere, by bundle name: the engine sends the player nothing for those packs.
 */
public final class HeldElsewhere {
    private final Map<UUID, Set<String>> marks = new ConcurrentHashMap<>();

    /** Marks {@code bundle} held — {@code true} when this is newly so. */
    public boolean mark(UUID player, String bundle) {
        // Null or empty bundles are never marked and report false, the same answer as an existing
        // mark.
        if (player == null || bundle == null || bundle.isEmpty()) return false;
        return marks.computeIfAbsent(player, key -> ConcurrentHashMap.newKeySet()).add(bundle);
    }

    /** Clears the mark — {@code false} when it was not held. */
    public boolean unmark(UUID player, String bundle) {
        Set<String> mine = player == null ? null : marks.get(player);
        if (mine == null || bundle == null || !mine.remove(bundle)) return false;
        // Drops the player's entry once the set is empty; the emptiness check runs inside
        // computeIfPresent, so a set refilled meanwhile is kept.
        marks.computeIfPresent(player, (key, set) -> set.isEmpty() ? null : set);
        return true;
    }

    public boolean marked(UUID player, String bundle) {
        Set<String> mine = player == null ? null : marks.get(player);
        return mine != null && bundle != null && mine.contains(bundle);
    }

    /** The stack without the packs this player holds elsewhere. */
    public List<BuiltPack> without(UUID player, List<BuiltPack> stack) {
        Set<String> mine = player == null ? null : marks.get(player);
        // Returns the caller's list itself when there is nothing to filter (an empty list for
        // null); otherwise an unmodifiable copy.
        if (mine == null || mine.isEmpty() || stack == null || stack.isEmpty()) return stack == null ? List.of() : stack;
        List<BuiltPack> out = new ArrayList<>(stack.size());
        for (BuiltPack pack : stack) if (!mine.contains(pack.bundle())) out.add(pack);
        return List.copyOf(out);
    }

    public void forget(UUID player) {
        if (player != null) marks.remove(player);
    }
}
