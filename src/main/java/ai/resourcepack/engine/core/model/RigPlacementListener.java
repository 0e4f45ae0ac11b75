package ai.resourcepack.engine.core.model;

import org.bukkit.entity.Interaction;

/**
 * Placed rigs that a player has picked up: the anchor of a carried rig wears {@link #CARRIED}
 * until it is set down again.
 */
public final class RigPlacementListener {

    /** The tag a carried anchor wears. */
    static final String CARRIED = "rpengine-carried";

    private RigPlacementListener() {
    }

    /** Whether the hitbox is the anchor of a rig that is being carried. */
    public static boolean isCarriedAnchor(Interaction hitbox) {
        return hitbox.getScoreboardTags().contains(CARRIED);
    }
}
