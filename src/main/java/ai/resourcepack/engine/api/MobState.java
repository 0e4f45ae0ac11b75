package ai.resourcepack.engine.api;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * The vocabulary of mob animation states, in fallback order. A looping state the model doesn't define drops to the
 * next one down.
 */
public enum MobState {

    /** Plays when the mob dies. */
    DEATH,

    /** Plays when the mob spawns. */
    SPAWN,

    /** A swing or charge. */
    ATTACK,

    /** A hit reaction. */
    HURT,

    /** Moving fast. */
    RUN,

    /** Moving. */
    WALK,

    /** Standing, the last of the loop states. */
    IDLE;

    /** The lowercase key an animation maps to. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this state plays once: every state up to and including {@link #HURT}. */
    public boolean oneShot() {
        // This depends on declaration order: DEATH, SPAWN, ATTACK and HURT come first. Reordering
        // the constants changes which states play once.
        return ordinal() <= HURT.ordinal();
    }

    /** The state a value names, empty for a name that isn't one. */
    public static Optional<MobState> parse(String value) {
        if (value == null) return Optional.empty();
        try {
            // Input is trimmed and upper-cased with the root locale, so " walk " parses as WALK on
            // any system locale.
            return Optional.of(valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /**
     * The state a mob settles into given how it's moving, walked down from there until one the map gives an animation.
     *
     * @param mapped the state → animation map
     */
    public static Optional<MobState> loop(boolean running, boolean moving, Map<MobState, String> mapped) {
        // Running takes precedence over moving, and a still mob starts at IDLE.
        var from = running ? RUN : moving ? WALK : IDLE;
        for (var state : values()) {
            // States declared before the start are skipped. Since the start is at least RUN,
            // one-shot states are never returned.
            if (state.ordinal() < from.ordinal()) continue;
            var animation = mapped == null ? null : mapped.get(state);
            // A missing or empty animation falls through to the next state. For example, moving
            // with only IDLE mapped gives IDLE.
            if (animation != null && !animation.isEmpty()) return Optional.of(state);
        }
        // Empty when the map is null or nothing is mapped at or below the start.
        return Optional.empty();
    }

}
