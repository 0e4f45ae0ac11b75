package ai.resourcepack.engine.api;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An animated player-skinned puppet driven by {@linkplain PuppetAnimation keyframe animations}.
 */
public interface Puppet {

    /** The puppet's id. */
    UUID id();

    /** Whether the puppet is still valid. */
    boolean isValid();

    /** Where the puppet stands. */
    Location location();

    /** The skin's name. */
    String skin();


    /** Moves the puppet over {@code ticks}. */
    void move(Location to, int ticks);

    /** Plays a named animation with an offset, fade, loop flag and priority. */
    boolean play(String name, double offset, double fade, Boolean loops, int priority);

    /** Plays an animation with an offset, fade and priority. */
    void play(PuppetAnimation clip, double offset, double fade, int priority);

    /** Settles the puppet back to rest over {@code ticks}. */
    void rest(int ticks);

    /** Jumps the animation to an offset. */
    void seek(double offset);

    /** The current animation position. */
    double playhead();

    /** Where the puppet looks. */
    void look(Float yaw, Float pitch);

    /** Puts a stack into a hand ({@code mainhand} false means the off hand). */
    void hold(boolean mainhand, ItemStack item);

    /** Turns glowing on or off. */
    void glow(boolean on);

    /** The puppet's anchor entity, if any. */
    Optional<Entity> anchor();


    /** Renames the puppet. */
    void name(String name);

    /** Shows the puppet to a player. */
    void show(Player viewer);

    /** Hides the puppet from a player. */
    void hide(Player viewer);

    /** Removes the puppet everywhere. */
    void remove();
}
