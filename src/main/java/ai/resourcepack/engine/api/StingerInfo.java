/*
 * Immutable description of one stinger transition: its id, a display name, the in, hold and out
 * lengths in ticks, and optional sounds for the in and out steps. The constructor normalises its
 * input, so readers never see a blank name, a negative length or a blank sound.
 */
package ai.resourcepack.engine.api;

import java.util.Objects;
import java.util.Optional;

public final class StingerInfo {
    private final ContentId id;
    private final String name;
    private final int inTicks;
    private final int holdTicks;
    private final int outTicks;
    private final String soundIn;
    private final String soundOut;

    public StingerInfo(
            ContentId id,
            String name,
            int inTicks,
            int holdTicks,
            int outTicks,
            String soundIn,
            String soundOut
    ) {
        this.id = Objects.requireNonNull(id, "id");
        // A null or blank name falls back to the id's path.
        this.name = (name == null || name.isBlank()) ? id.path() : name;
        // Negative lengths are clamped to zero, so -5 becomes 0.
        this.inTicks = Math.max(0, inTicks);
        this.holdTicks = Math.max(0, holdTicks);
        this.outTicks = Math.max(0, outTicks);
        // Blank sounds are stored as null, so soundIn and soundOut report them as empty.
        this.soundIn = (soundIn == null || soundIn.isBlank()) ? null : soundIn;
        this.soundOut = (soundOut == null || soundOut.isBlank()) ? null : soundOut;
    }

    public ContentId id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int inTicks() {
        return inTicks;
    }

    public int holdTicks() {
        return holdTicks;
    }

    public int outTicks() {
        return outTicks;
    }

    public Optional<String> soundIn() {
        return Optional.ofNullable(soundIn);
    }

    public Optional<String> soundOut() {
        return Optional.ofNullable(soundOut);
    }

    @Override
    public String toString() {
        // Prints the id followed by the in, hold and out lengths, such as "(10/40/10 ticks)".
        return id + " (" + inTicks + "/" + holdTicks + "/" + outTicks + " ticks)";
    }
}
