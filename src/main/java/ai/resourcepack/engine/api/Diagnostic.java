package ai.resourcepack.engine.api;

/**
 * Something wrong found while loading content: how bad, in which file, at which definition or
 * key, and what to do about it.
 *
 * @param error   whether the thing it names was left out, rather than read with a fallback
 * @param origin  the file, or {@code null}
 * @param where   the definition or key within it
 * @param message what was wrong
 */
public record Diagnostic(boolean error, String origin, String where, String message) {

    /** Read anyway, with a fallback. */
    public static Diagnostic warning(String origin, String where, String message) {
        return new Diagnostic(false, origin, where, message);
    }

    /** Read anyway, with a fallback. */
    public static Diagnostic warning(String where, String message) {
        return warning(null, where, message);
    }

    /** Left out. */
    public static Diagnostic error(String origin, String where, String message) {
        return new Diagnostic(true, origin, where, message);
    }

    /** Left out. */
    public static Diagnostic error(String where, String message) {
        return error(null, where, message);
    }

    /** {@code origin (where): message}, as logged. */
    @Override
    public String toString() {
        String at = origin == null || origin.equals(where) ? where
                : where == null || where.isEmpty() ? origin : origin + " (" + where + ")";
        return at + ": " + message;
    }
}
