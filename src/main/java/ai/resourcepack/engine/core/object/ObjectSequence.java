package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.Easing;

import java.util.List;

/** A named, ordered list of steps that an object runs. */
public record ObjectSequence(String name, List<ObjectSequence.Step> steps) {

    /**
     * Sealed, so a switch over steps can cover every kind without a default branch.
     */
    public sealed interface Step
            permits State, Seed, Move, Turn, Resize, Wait, Sound, Command, Settle, Remove, Restart {}

    /** Change to a named state. */
    public record State(String state, boolean replay) implements Step {}

    /** Change the object's stored seed. */
    public record Seed(int seed) implements Step {}

    /** Move to an absolute translation or by a relative offset. */
    public record Move(double[] to, double[] by, int ticks, Easing easing, boolean async)
            implements Step {}

    /** Rotate to absolute angles, or by them when by is set. */
    public record Turn(Float yaw, Float pitch, Float roll, boolean by, int ticks,
            Easing easing, boolean async) implements Step {}

    /** Scale to an absolute size in blocks or by a multiplier. */
    public record Resize(Double size, Double times, int ticks, Easing easing, boolean async)
            implements Step {}

    /** Pause the sequence. */
    public record Wait(int ticks) implements Step {}

    /** Play a sound. */
    public record Sound(String sound, float volume, float pitch) implements Step {}

    /** Run a command. */
    public record Command(String command) implements Step {}

    /**
     * Written as the bare word settle; it takes no arguments.
     */
    public record Settle() implements Step {}

    /** Remove the object. */
    public record Remove() implements Step {}

    /** Run the sequence again from its first step. */
    public record Restart() implements Step {}

    public ObjectSequence {
        // The copy makes the steps unmodifiable; it throws on null elements, which the parser
        // never adds.
        steps = List.copyOf(steps);
    }
}
