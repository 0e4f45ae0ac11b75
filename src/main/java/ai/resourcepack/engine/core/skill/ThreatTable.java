package ai.resourcepack.engine.core.skill;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Who a mob is angry at and how much, ranked, with the switch margin and the cap applied in one place.
 *
 * <p>Pure: the subject held is an id, so none of this knows there is a Bukkit underneath.</p>
 */
final class ThreatTable {

    /** The top of the table takes over once its threat exceeds this multiple of the current holder's. */
    static final double SWITCH = 1.1;

    /** The table holds at most this many entries; the weakest leave when a new one needs the room. */
    static final int MAX = 64;

    /**
     * Insertion order is kept, so entries() and random() follow it, and ties in top() and trim()
     * go to the attacker added earliest.
     */
    private final Map<UUID, Double> threat = new LinkedHashMap<>();

    double get(UUID who) {
        return threat.getOrDefault(who, 0.0);
    }

    boolean isEmpty() {
        return threat.isEmpty();
    }

    int size() {
        return threat.size();
    }

    /** Every tracked attacker, in the order the table holds them. */
    List<UUID> entries() {
        // A new list, so callers can add or remove entries while walking it.
        return new ArrayList<>(threat.keySet());
    }

    void add(UUID who, double amount) {
        if (who == null || !Double.isFinite(amount)) {
            return;
        }
        // Threat is floored at zero and the entry stays: 5 plus -8 leaves the attacker in the
        // table at 0.
        double now = Math.max(0.0, get(who) + amount);
        threat.put(who, now);
        // Trim runs after the put, so the attacker just added can be the one dropped when it holds
        // the lowest threat.
        trim();
    }

    /** Replaces the threat with a flat value. */
    void set(UUID who, double amount) {
        if (who == null || !Double.isFinite(amount)) {
            return;
        }
        threat.put(who, Math.max(0.0, amount));
        trim();
    }

    /** Scales the threat of an attacker already in the table. */
    void multiply(UUID who, double factor) {
        // Never creates an entry, so the table cannot grow here and no trim is needed.
        if (!threat.containsKey(who) || !Double.isFinite(factor)) {
            return;
        }
        threat.put(who, Math.max(0.0, get(who) * factor));
    }

    void remove(UUID who) {
        threat.remove(who);
    }

    void clear() {
        threat.clear();
    }

    /** Drop every attacker the predicate names. */
    void prune(Predicate<UUID> gone) {
        threat.keySet().removeIf(gone);
    }

    /** The attacker currently holding the highest threat, with no switch margin applied. */
    UUID top() {
        UUID best = null;
        // Starting below zero lets an attacker at exactly 0 still be returned. The strict
        // comparison keeps the first of equal values.
        double most = -1.0;
        for (Map.Entry<UUID, Double> entry : threat.entrySet()) {
            if (entry.getValue() > most) {
                most = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * The attacker a mob should angle for, given who it is angry at now: the top of the table only when
     * it beats the current holder by the switch margin, otherwise the current holder stands.
     *
     * @param current who the mob is angry at now, or null
     * @return who the mob should be angry at next, or null when nobody is anywhere in the table
     */
    UUID choose(UUID current) {
        UUID top = top();
        if (top == null) {
            return null;
        }
        // A holder that has left the table gives way to the top at once, with no margin.
        if (current == null || !threat.containsKey(current) || current.equals(top)) {
            return top;
        }
        // With the holder at 100, the top must exceed 110 to take over. Exactly 110 keeps the
        // holder.
        return get(top) > get(current) * SWITCH ? top : current;
    }

    /** A uniformly random tracked attacker, or null when the table is empty. */
    UUID random(Random random) {
        if (threat.isEmpty()) {
            return null;
        }
        List<UUID> all = entries();
        return all.get(random.nextInt(all.size()));
    }

    private void trim() {
        while (threat.size() > MAX) {
            UUID least = null;
            double lowest = Double.MAX_VALUE;
            for (Map.Entry<UUID, Double> entry : threat.entrySet()) {
                // Strict comparison drops the earliest of equally low entries.
                if (entry.getValue() < lowest) {
                    lowest = entry.getValue();
                    least = entry.getKey();
                }
            }
            threat.remove(least);
        }
    }
}
