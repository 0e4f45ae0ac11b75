package ai.resourcepack.engine.core.command;

/** Command-line argument handling shared by the areas. */
final class Args {
    /** Smallest radius accepted. */
    static final double MIN_RADIUS = 1;
    /** Largest radius accepted. */
    static final double MAX_RADIUS = 128;
    /** The radius used when the argument is missing or not a number. */
    static final double DEFAULT_RADIUS = 16;

    private Args() {}

    /** A radius from 1 to 128, defaulted when the argument is missing or not a number. */
    static double radius(String text) {
        try {
            // Clamped into 1..128: "500" gives 128 and "0.5" gives 1. Null text fails on trim and
            // gets the default.
            return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, Double.parseDouble(text.trim())));
        } catch (NumberFormatException | NullPointerException e) {
            return DEFAULT_RADIUS;
        }
    }

    /** An amount from 1 to 99, defaulted to 1 when the argument is missing or not a number. */
    static int amount(String text) {
        try {
            // Clamped into 1..99: "0" gives 1 and "250" gives 99.
            return Math.max(1, Math.min(99, Integer.parseInt(text.trim())));
        } catch (NumberFormatException | NullPointerException e) {
            return 1;
        }
    }
}
