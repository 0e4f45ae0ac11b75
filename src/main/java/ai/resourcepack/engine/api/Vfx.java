package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The registry of VFX productions.
 */
public interface Vfx {

    /**
     * The registered production ids.
     *
     * @return the ids
     */
    List<ContentId> ids();

    /**
     * Looks up a production's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<VfxInfo> info(ContentId id);

    /**
     * Looks up a production by its id path.
     *
     * @param path the id path
     * @return its info, or empty if none has that path
     */
    Optional<VfxInfo> find(String path);

    /**
     * Plays a production at a location.
     *
     * @param id the production id
     * @param at the location
     * @return the play, or empty when nothing played
     */
    Optional<VfxPlay> play(ContentId id, Location at);

    /**
     * Plays a production on a player.
     *
     * @param id     the production id
     * @param entity the player
     * @return the play, or empty when nothing played
     */
    Optional<VfxPlay> play(ContentId id, Player entity);

    /**
     * Plays a production at a location with the given options.
     *
     * @param id      the production id
     * @param at      the location
     * @param entity  the player
     * @param options the options
     * @return the play, or empty when nothing played
     */
    Optional<VfxPlay> play(ContentId id, Location at, Player entity, VfxOptions options);

    /**
     * Plays a production on a player with the given options.
     *
     * @param id      the production id
     * @param entity  the player
     * @param options the options
     * @return the play, or empty when nothing played
     */
    Optional<VfxPlay> play(ContentId id, Player entity, VfxOptions options);

    /**
     * Stops the plays of one production id.
     *
     * @param id the production id
     * @return the number stopped
     */
    int stop(String id);

    /**
     * Stops the plays on one player.
     *
     * @param entity the player
     * @return the number stopped
     */
    int stop(Player entity);

    /**
     * The running plays.
     *
     * @return the plays
     */
    List<VfxPlay> playing();

    /**
     * Stops every play.
     *
     * @return the number stopped
     */
    int stopAll();
}
