package ai.resourcepack.engine.core.model;

import org.bukkit.entity.ItemDisplay;

/**
 * Poses the parts of placed rigs for the animation their rig plays. No placed rig plays an
 * animation yet, so every part keeps the pose its display was given.
 */
public final class RigAnimator {

    /** Puts a part straight into its rig's pose of this moment, after it was moved. */
    public void poseNow(ItemDisplay part) {
    }
}
