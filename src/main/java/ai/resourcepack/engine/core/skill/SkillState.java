package ai.resourcepack.engine.core.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.boss.BossBar;

/**
 * What one mob's skills remember between casts: its stance and variables, its threat
 * table, when its timers last fired, which health guards it is inside, its cooldowns,
 * its boss bars and the mobs it summoned.
 */
final class SkillState {

    /** Null or empty for none. */
    volatile String stance;

    /** Keyed by {@link #varName}. */
    final Map<String, String> vars = new ConcurrentHashMap<>();

    /** Null unless the mob keeps a threat table. */
    ThreatTable threat;

    /** The game tick each timer line last fired, by {@link #lineKey}. */
    final Map<String, Long> timers = new ConcurrentHashMap<>();

    /** Delayed steps waiting. */
    volatile int running;

    volatile boolean warnedBudget;

    /** Skill boss bars by lower-case name. */
    final Map<String, BossBar> bars = new ConcurrentHashMap<>();

    /** World name (or null), x, y, z. */
    Object[] spawnedAt;

    /** Set once something else has renamed the mob. */
    boolean nameTaken;

    /** The name last written from the placeholders. */
    String nameSet;

    UUID lastTarget;

    /** Summoned mobs, oldest first. */
    final List<UUID> children = new ArrayList<>();

    /** Health guards with {@code once} that the mob is inside now. */
    private final Set<String> inside = ConcurrentHashMap.newKeySet();

    /** Cooldowns: key to the wall-clock millisecond it ends. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    SkillState(String stance) {
        this.stance = stance;
    }

    /**
     * A variable's name as it is stored and read: trimmed, lower case, without the
     * {@code caster.} or {@code target.} that only says whose it is, underscores as dots.
     */
    static String varName(String name) {
        return name.trim().toLowerCase(Locale.ROOT).replaceFirst("^(caster|target)\\.", "").replace('_', '.');
    }

    /**
     * Whether a timer line fires at this tick. The first look only starts its clock, so a
     * timer first fires one interval after the mob is seen.
     */
    boolean due(SkillLine line, long nowTicks, long interval) {
        String key = lineKey(line);
        Long last = timers.putIfAbsent(key, nowTicks);
        if (last == null || nowTicks - last < interval) return false;
        timers.put(key, nowTicks);
        return true;
    }

    /** True only when the health has just moved into the line's guard. */
    boolean crossing(SkillLine line, boolean in) {
        String key = lineKey(line);
        if (!in) {
            inside.remove(key);
            return false;
        }
        return inside.add(key);
    }

    /** One key per written line: where it was written and what it says. */
    String lineKey(SkillLine line) {
        return "line:" + line.source + "|" + line.text;
    }

    boolean cooling(String key, long nowMs) {
        Long until = cooldowns.get(key);
        return until != null && nowMs < until;
    }

    void cool(String key, long nowMs, double seconds) {
        if (seconds <= 0) cooldowns.remove(key);
        else cooldowns.put(key, nowMs + Math.round(seconds * 1000));
    }
}
