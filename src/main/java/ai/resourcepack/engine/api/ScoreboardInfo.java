package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A registered scoreboard — the sidebar definition a player sees, read from
 * {@link Scoreboards#info(ContentId)}.
 */
public final class ScoreboardInfo {

    private final ContentId id;
    private final String title;
    private final List<String> lines;
    private final boolean background;
    private final int update;
    private final boolean automatic;
    private final List<String> worlds;
    private final String permission;
    private final int priority;

    /**
     * Private, so of() is the only way in and its normalisations always apply.
     */
    private ScoreboardInfo(ContentId id, String title, List<String> lines,
                           boolean background, int update, boolean automatic,
                           List<String> worlds, String permission, int priority) {
        this.id = id;
        this.title = title;
        this.lines = lines;
        this.background = background;
        this.update = update;
        this.automatic = automatic;
        this.worlds = worlds;
        this.permission = permission;
        this.priority = priority;
    }

    /**
     * Builds a scoreboard description. A {@code null} title becomes empty, the
     * update interval is at least 1 and a blank permission means none.
     */
    public static ScoreboardInfo of(ContentId id, String title, List<String> lines,
                                    boolean background, int update, boolean automatic,
                                    List<String> worlds, String permission, int priority) {
        // List.copyOf makes both lists unmodifiable and throws on a null list or null element. An
        // update of 0 or -5 becomes 1, and a permission of " a.b " is stored as "a.b".
        return new ScoreboardInfo(
                Objects.requireNonNull(id, "id"),
                title == null ? "" : title,
                List.copyOf(lines),
                background,
                Math.max(1, update),
                automatic,
                List.copyOf(worlds),
                permission == null || permission.isBlank() ? null : permission.trim(),
                priority);
    }

    /** The content id. */
    public ContentId id() {
        return id;
    }

    /** The sidebar title. */
    public String title() {
        return title;
    }

    /** The lines, top to bottom. */
    public List<String> lines() {
        return lines;
    }

    /** Whether the sidebar draws its background. */
    public boolean background() {
        return background;
    }

    /** The refresh interval (at least 1). */
    public int update() {
        return update;
    }

    /** Whether the sidebar shows automatically. */
    public boolean automatic() {
        return automatic;
    }

    /** The worlds it shows in. */
    public List<String> worlds() {
        return worlds;
    }

    /** The extra permission a player must hold, when any. */
    public Optional<String> permission() {
        return Optional.ofNullable(permission);
    }

    /** The sidebar's priority. */
    public int priority() {
        return priority;
    }

    @Override
    public String toString() {
        // Lists only the id and the line count, for example "(3 lines)".
        return id + " (" + lines.size() + " lines)";
    }
}
