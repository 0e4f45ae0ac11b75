package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;

/**
 * Applies player skins.
 */
public interface Skins {

    /** Whether skins are available. */
    boolean available();

    /** Applies a skin to the player. */
    SkinResult apply(Player player, String face, String signature);
}
