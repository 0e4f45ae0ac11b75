package ai.resourcepack.engine.core.model;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Times as players write them: {@code 100t} or {@code 100} ticks, {@code 30s} seconds,
 * {@code 5m} minutes, at twenty ticks a second.
 */
public final class Durations {

    private static final Pattern TIME = Pattern.compile("(\\d+(?:\\.\\d+)?)([tsm]?)");

    private Durations() {
    }

    /** The time in ticks, rounded, so {@code 1.5s} gives 30; empty for null or anything else. */
    public static OptionalLong ticks(String written) {
        Matcher time = TIME.matcher(written == null ? "" : written.trim().toLowerCase(Locale.ROOT));
        if (!time.matches()) {
            return OptionalLong.empty();
        }
        int scale = switch (time.group(2)) {
            case "s" -> 20;
            case "m" -> 1200;
            default -> 1;
        };
        return OptionalLong.of(Math.round(Double.parseDouble(time.group(1)) * scale));
    }
}
