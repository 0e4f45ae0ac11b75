package ai.resourcepack.engine.api;

import java.util.Locale;
import java.util.Optional;

/**
 * How a timed change runs from start to end.
 */
public enum Easing {

    /** An even pace. */
    LINEAR,
    /** Slow at the start. */
    IN,
    /** Slow at the end. */
    OUT,
    /** Slow at both ends. */
    IN_OUT;

    /** The name as written in definitions and commands: {@code linear}, {@code in}, {@code out}, {@code in_out}. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The easing with this key, in any case and with {@code -} for {@code _}. */
    public static Optional<Easing> of(String key) {
        if (key != null) {
            String wanted = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            for (Easing easing : values()) {
                if (easing.key().equals(wanted)) {
                    return Optional.of(easing);
                }
            }
        }
        return Optional.empty();
    }

    /** How far along the change is at time {@code t} (0 to 1, clamped), from 0 to 1. */
    public double apply(double t) {
        double x = Math.max(0, Math.min(1, t));
        return switch (this) {
            case LINEAR -> x;
            case IN -> x * x;
            case OUT -> x * (2 - x);
            case IN_OUT -> x < 0.5 ? 2 * x * x : 1 - 2 * (1 - x) * (1 - x);
        };
    }
}
