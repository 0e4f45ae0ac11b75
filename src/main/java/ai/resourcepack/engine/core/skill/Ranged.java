package ai.resourcepack.engine.core.skill;

import java.util.Locale;
import java.util.Optional;
import java.util.Random;

/**
 * The ways of writing a range:
 *
 * <pre>
 * attr=3        exactly three (the operator is optional)
 * attr=3to5     between, inclusive, endpoints either way round
 * attr=3-5      the same
 * attr=&lt;10       below, exclusive of ten
 * attr=&gt;5        above, exclusive of five
 * </pre>
 *
 * A {@code %} anywhere in the value marks it a percent, and is stripped.
 */
final class Ranged {

    /**
     * '<' has low = -∞ and '>' has high = +∞. '=' and '~' hold both ends.
     */
    final double low, high;
    final boolean percent;
    final char op;                       // '<', '>', '=', or '~' for a bare number

    private Ranged(double low, double high, boolean percent, char op) {
        this.low = low;
        this.high = high;
        this.percent = percent;
        this.op = op;
    }

    boolean test(double v) {
        switch (op) {
            case '<': return v < high;
            case '>': return v > low;
            // '=' and '~' are inclusive at both ends, so a single number must match exactly.
            default:  return v >= low && v <= high;
        }
    }

    /** Empty when the raw value is not a range at all. */
    static Optional<Ranged> parse(String raw) {
        if (raw == null) return Optional.empty();
        // All spaces are dropped, so "3 to 5" reads as "3to5".
        String s = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (s.isEmpty()) return Optional.empty();
        // The percent flag only marks the value. "50%" still parses as 50.
        boolean percent = s.indexOf('%') >= 0;
        s = s.replace("%", "");
        if (s.isEmpty()) return Optional.empty();
        char head = s.charAt(0);
        try {
            if (head == '<' || head == '>') {
                String rest = s.substring(1);
                // "<=10" is read as "<10", which stays exclusive.
                if (rest.startsWith("=")) rest = rest.substring(1);
                double n = Double.parseDouble(rest);
                return Optional.of(head == '<'
                    ? new Ranged(Double.NEGATIVE_INFINITY, n, percent, '<')
                    : new Ranged(n, Double.POSITIVE_INFINITY, percent, '>'));
            }
            if (head == '=') s = s.substring(1);
            int sep = s.indexOf("to");
            // The search starts at index 1, so a leading minus stays a sign: "-5" is one number,
            // and "-5-3" is -5..3.
            int dash = s.indexOf('-', 1);
            if (sep > 0 || dash > 0) {
                // When both "to" and a dash are present, "to" is the separator used.
                int cut = sep > 0 ? sep : dash;
                double a = Double.parseDouble(s.substring(0, cut));
                double b = Double.parseDouble(s.substring(cut + (sep > 0 ? 2 : 1)));
                return Optional.of(new Ranged(Math.min(a, b), Math.max(a, b),
                    percent, '='));
            }
            double n = Double.parseDouble(s);
            // A leading '=' and a bare number test the same way. They differ only in bare().
            return Optional.of(new Ranged(n, n, percent, head == '=' ? '=' : '~'));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /** A plain number written without an operator. */
    boolean bare() { return op == '~'; }

    /**
     * Picks one number out of a value that is either a single figure or a pair
     * written {@code a to b} or {@code a-b}: a pair of whole numbers rolls a whole number
     * between them, any other pair rolls a decimal between them. Empty on a
     * value that is not a number.
     */
    static Optional<Double> pick(String raw, Random random) {
        if (raw == null) return Optional.empty();
        String s = raw.trim();
        int sep = s.toLowerCase(Locale.ROOT).indexOf("to");
        // As in parse, a dash from index 1 on parts a pair, so a leading minus stays a sign.
        int cut = sep > 0 ? sep : s.indexOf('-', 1);
        try {
            // Requiring sep > 0 means a value that starts with "to" is not treated as a pair.
            if (cut > 0) {
                double a = Double.parseDouble(s.substring(0, cut).trim());
                double b = Double.parseDouble(s.substring(cut + (sep > 0 ? 2 : 1)).trim());
                double lo = Math.min(a, b), hi = Math.max(a, b);
                // whole numbers roll a whole number; anything with a decimal in it rolls the range
                if (a == Math.rint(a) && b == Math.rint(b)) {
                    return Optional.of((double) (long) lo
                        + random.nextInt((int) (hi - lo) + 1));
                }
                return Optional.of(lo + random.nextDouble() * (hi - lo));
            }
            return Optional.of(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
