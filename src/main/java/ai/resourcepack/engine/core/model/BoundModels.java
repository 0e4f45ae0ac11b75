package ai.resourcepack.engine.core.model;

import java.util.List;
import java.util.function.Function;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

/**
 * Dresses mob bodies in their models' rigs: one item display per bone, riding the body, playing the
 * rig's animations. No rig is read yet, so nothing is bound: every body keeps its vanilla look, has no
 * parts and plays no clips.
 */
public final class BoundModels {

    /** Binds the rig to the body; false when the rig could not be bound. */
    public boolean dress(LivingEntity body, String rigId, ItemStack whole, Function<String, ItemStack> partItem,
                         double scale, double turn, String headBone) {
        return false;
    }

    /** The body's bound parts. */
    public List<ItemDisplay> parts(Entity body) {
        return List.of();
    }

    /** Unbinds the body's parts and hands them back, still in the world. */
    public List<ItemDisplay> release(LivingEntity body) {
        return List.of();
    }

    /** Removes released parts from the world. */
    public void discard(List<ItemDisplay> parts) {
        for (ItemDisplay part : parts) part.remove();
    }

    /** Plays a clip of the body's rig; false when it has no such clip. */
    public boolean play(Entity body, String clip, boolean restart) {
        return false;
    }

    /** Stops the body's rig in its rest pose. */
    public void stop(Entity body) {
    }

    /** A clip's length in seconds; below 0 when the body's rig has no such clip. */
    public double animationSeconds(Entity body, String clip) {
        return -1;
    }

    /** The height of the rig's name bone above the feet at scale 1; NaN when it has none. */
    public double nameBone(String rig) {
        return Double.NaN;
    }

    /** Whether the display is a bound rig part. */
    public boolean rigPart(ItemDisplay part) {
        return false;
    }

    /** The body's parts that draw the bone. */
    public List<ItemDisplay> boneParts(Entity body, String bone) {
        return List.of();
    }
}
