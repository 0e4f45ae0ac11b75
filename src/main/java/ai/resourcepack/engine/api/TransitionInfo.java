package ai.resourcepack.engine.api;

import java.util.Objects;
import java.util.Optional;

/**
 * A registered transition — a timed screen cover, by id.
 */
public final class TransitionInfo {

    private final ContentId id;
    private final String name;
    private final int inTicks;
    private final int holdTicks;
    private final int outTicks;
    private final String soundIn;
    private final String soundOut;

    /**
     * Builds a transition description. A {@code null} or blank {@code name} falls back
     * to {@code id.path()}; the durations clamp to &gt;= 0; a {@code null} or blank
     * sound means none.
     *
     * @param id        the content id
     * @param name      the display name
     * @param inTicks   fade-in time, in ticks
     * @param holdTicks hold time, in ticks
     * @param outTicks  fade-out time, in ticks
     * @param soundIn   the sound at the transition's start, or {@code null}
     * @param soundOut  the sound at the transition's end, or {@code null}
     */
    public TransitionInfo(ContentId id, String name, int inTicks, int holdTicks, int outTicks,
                          String soundIn, String soundOut) {
        // The id is checked first because the name fallback below calls id.path().
        this.id = Objects.requireNonNull(id, "id");
        this.name = name == null || name.isBlank() ? id.path() : name;
        // Negative durations clamp to 0, for example -5 becomes 0, so no phase is ever negative; 0
        // means the phase is skipped in timing terms.
        this.inTicks = Math.max(0, inTicks);
        this.holdTicks = Math.max(0, holdTicks);
        this.outTicks = Math.max(0, outTicks);
        // A blank sound name such as " " counts as no sound, so soundIn() and soundOut() are empty
        // rather than holding blank text.
        this.soundIn = soundIn == null || soundIn.isBlank() ? null : soundIn;
        this.soundOut = soundOut == null || soundOut.isBlank() ? null : soundOut;
    }

    /** The content id. */
    public ContentId id() {
        return id;
    }

    /** The display name. */
    public String name() {
        return name;
    }

    /** Fade-in time, in ticks. */
    public int inTicks() {
        return inTicks;
    }

    /** Hold time, in ticks. */
    public int holdTicks() {
        return holdTicks;
    }

    /** Fade-out time, in ticks. */
    public int outTicks() {
        return outTicks;
    }

    /** The sound at the transition's start, if any. */
    public Optional<String> soundIn() {
        return Optional.ofNullable(soundIn);
    }

    /** The sound at the transition's end, if any. */
    public Optional<String> soundOut() {
        return Optional.ofNullable(soundOut);
    }

    @Override
    public String toString() {
        // Prints the three phases in order in/hold/out, for example "10/20/10 ticks".
        return id + " (" + inTicks + "/" + holdTicks + "/" + outTicks + " ticks)";
    }
}
