package ai.resourcepack.engine.core.emote;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Classifies a player's skin as the classic {@code wide} or the {@code slim} arm variant, read from the player's
 * profile textures. Stateless.
 */
final class SkinModel {

    private SkinModel() {}

    /** The classic wide-arm variant. */
    static final String WIDE = "wide";
    /** The slim-arm variant. */
    static final String SLIM = "slim";

    /**
     * {@code player}'s skin variant — {@link #SLIM} for a slim skin, {@link #WIDE} for any other known model.
     *
     * @param player the player; may be {@code null}
     * @return the variant key, or {@code null} when the player, profile or textures are missing or reading fails
     */
    static String of(Player player) {
        if (player == null) return null;
        try {
            PlayerProfile profile = player.getPlayerProfile();
            if (profile == null) return null;
            PlayerTextures textures = profile.getTextures();
            // Empty textures give null, not a guessed wide model.
            if (textures == null || textures.isEmpty()) return null;
            // Any model other than SLIM, including an unknown one, reads as WIDE.
            return textures.getSkinModel() == PlayerTextures.SkinModel.SLIM ? SLIM : WIDE;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
