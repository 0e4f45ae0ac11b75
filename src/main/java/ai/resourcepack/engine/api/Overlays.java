package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Overlays: named pieces of HUD that can be shown and hidden per player, with per-player values.
 */
public interface Overlays {

    /** The overlay ids. */
    Collection<ContentId> ids();

    /** Describes an overlay. */
    Optional<OverlayInfo> info(ContentId id);

    /** Describes an overlay by name. */
    Optional<OverlayInfo> info(String name);

    /**
     * Turns an overlay on for a player.
     * @return whether it was shown
     */
    boolean show(Player player, ContentId id);

    /** {@link #show} by name. */
    boolean show(Player player, String name);

    /**
     * Turns an overlay off for a player.
     * @return whether it was hidden
     */
    boolean hide(Player player, ContentId id);

    /** {@link #hide} by name. */
    boolean hide(Player player, String name);

    /** Turns every overlay off for a player. */
    void hideAll(Player player);

    /** Whether a player has the overlay shown. */
    boolean isShowing(Player player, ContentId id);

    /** The overlays shown for a player. */
    Collection<ContentId> showing(Player player);

    /** Sets a value in an overlay for a player. */
    void set(Player player, String name, String value);

    /** The value currently stored for an overlay, if any. */
    Optional<String> value(Player player, String name);

    /** The width of a string. */
    int width(String text);

    /** The spacing text for a number of pixels. */
    String space(int pixels);

    /** A player head for use in an overlay. */
    String head(String playerName, String avatar);

}
