package ai.resourcepack.engine.api;

import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.util.Vector;

/**
 * A spawned shader object — an {@link ItemDisplay} showing a registered object.
 * Issued by {@link ShaderObjects#spawn}.
 */
public interface ShaderObject {

    /** The registered object id. */
    ContentId id();

    /** Its registered definition (model, size, states, sequences). */
    ShaderObjectInfo info();

    /** The spawned display entity. */
    ItemDisplay entity();

    /** Whether it is still valid. */
    boolean isValid();

    /** Its world location. */
    Location location();

    /** Its current state name. */
    String state();

    /**
     * Shows a state.
     *
     * @param state the state to show
     * @return {@code true} when shown
     */
    boolean state(String state);

    /**
     * Replays the current state.
     */
    void replay();

    /**
     * Settles it into its current state.
     */
    void settle();

    /** The seed currently applied. */
    int seed();

    /**
     * Applies a seed.
     *
     * @param seed the seed
     */
    void seed(int seed);

    /** Its size. */
    double size();

    /** Its rotation angles, in degrees. */
    float[] rotation();

    /**
     * Moves it to a position ({@code duration} ticks, eased).
     *
     * @param to       the target location
     * @param duration ticks
     * @param easing   the motion curve
     */
    void moveTo(Location to, int duration, Easing easing);

    /**
     * Moves it by an offset ({@code duration} ticks, eased).
     */
    void moveBy(Vector drift, int duration, Easing easing);

    /**
     * Turns it to a rotation ({@code duration} ticks, eased).
     *
     * @param pitch    target pitch
     * @param yaw      target yaw
     * @param roll     target roll
     * @param duration ticks
     * @param easing   the motion curve
     */
    void turnTo(float pitch, float yaw, float roll, int duration, Easing easing);

    /**
     * Eases its size to {@code toSize} over {@code duration} ticks.
     *
     * @param toSize   the target size
     * @param duration ticks
     * @param easing   the motion curve
     */
    void resize(double toSize, int duration, Easing easing);

    /** Whether it is moving. */
    boolean isMoving();

    /**
     * Plays a sequence.
     *
     * @param sequence the sequence name
     * @return {@code true} when it started
     */
    boolean play(String sequence);

    /** The sequence currently playing. */
    String playing();

    /** Stops a running sequence. */
    void stop();

    /** Removes it. */
    void remove();
}
