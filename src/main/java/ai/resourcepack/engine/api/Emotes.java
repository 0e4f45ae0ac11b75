package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Drives player emotes: full-body animated rigs a player wears over their own body.
 */
public interface Emotes {

    // Built-in emote ids.
    String BUILT_IN_SITTING = "@sitting";
    /**
     * Fixed ids that can be passed wherever an emote id is expected, alongside the pack's own
     * names.
     */
    String BUILT_IN_STANDING = "@standing";


    /** Emote names in the pack. */
    List<String> ids();

    /** An emote's settings, if known. */
    Optional<EmoteInfo> info(String emoteId);

    /** An emote's keyframes. Empty when unknown. */
    Optional<PuppetAnimation> keyframes(String emoteId);

    /** Whether a player is in an emote. */
    boolean isEmoting(UUID wearer);

    /** The emote a player is in, or nothing. Empty by default. */
    default Optional<String> playing(Player player) {
        // Implementations that don't override this report nothing, even while isEmoting is true
        // for the player.
        return Optional.empty();
    }

    /** Whether this player may play an emote right now. */
    boolean canPerform(Player player);

    /** Starts an emote on a player. */
    EmoteResult play(Player wearer, String emoteId);

    /** Starts an emote on a player, with a list of other players. */
    EmoteResult play(Player wearer, String emoteId, List<Player> viewers);

    /** Performs a cast from a list of emote ids and returns its outcome. */
    EmoteResult perform(Player player, List<String> ids);

    /** The cast suggestions for a command's arguments. */
    List<String> castCandidates(CommandSender sender, String[] args);

    /** Wears an emote on a player. */
    EmoteResult wear(Player player, String emoteId);

    /** {@link #wear} with an extra layer under it; by default the layer is ignored. */
    default EmoteResult wear(Player player, String emoteId, String under) {
        // Without an override, the under layer is dropped silently and only the emote itself is
        // worn.
        return wear(player, emoteId);
    }

    /** Sets an emote's heading: {@code null} follows the wearer; a number turns to that yaw. */
    void face(Player player, Float yaw);

    /** Parks an emote at a spot in the world: {@code null} puts it back on the wearer. */
    void anchor(Player player, Location where);

    /** Moves the timeline to a position in seconds. */
    void seek(Player player, double seconds);

    /** Moves one named part of the timeline to a position. */
    void seekProp(Player player, String name, double start);

    /** Points a worn emote's body by pitch and yaw. */
    void lean(Player player, float pitch, float yaw);

    /** Shows or hides the cape. Does nothing by default. */
    default void cape(Player player, boolean shown) {}

    /** The vertical offset of the rig origin. */
    default double rigOriginOffset() {
        // 0.9375 is 15/16 of a block. Implementations override this when their rig origin sits
        // elsewhere.
        return 0.9375;
    }

    /** The entity ids riding on a player's rig. Empty by default. */
    default int[] passengerEntityIds(Player player) {
        // By default this is a fresh zero-length array, never null, so callers can loop over it
        // without a check.
        return new int[0];
    }

    /**
     * Stops a player's emote early.
     *
     * @return whether the player was in an emote
     */
    boolean stop(Player player);

}
