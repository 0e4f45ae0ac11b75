package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The registry of named sound effects.
 */
public interface Sounds {

    /**
     * The registered sound ids.
     *
     * @return the ids
     */
    Collection<ContentId> ids();

    /**
     * Looks up a sound's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<SoundInfo> info(ContentId id);

    /**
     * Looks up a sound by its id path.
     *
     * @param path the id path
     * @return its info, or empty if none has that path
     */
    Optional<SoundInfo> info(String path);

    /**
     * Plays a sound to one player.
     *
     * @param player the hearing player
     * @param id     the sound id
     * @return {@code true} if played
     */
    boolean play(Player player, ContentId id);

    /**
     * Plays a sound to one player with the given volume and pitch.
     *
     * @param player the hearing player
     * @param id     the sound id
     * @param volume the volume
     * @param pitch  the pitch
     * @return {@code true} if played
     */
    boolean play(Player player, ContentId id, float volume, float pitch);

    /**
     * Plays a sound at a location.
     *
     * @param at     the position
     * @param id     the sound id
     * @return {@code true} if played
     */
    boolean playAt(Location at, ContentId id);

    /**
     * Plays a sound at a location with the given volume and pitch.
     *
     * @param at     the position
     * @param id     the sound id
     * @param volume the volume
     * @param pitch  the pitch
     * @return {@code true} if played
     */
    boolean playAt(Location at, ContentId id, float volume, float pitch);

    /**
     * Plays a sound at an entity's current location with its registered volume
     * and pitch.
     *
     * @param entity the entity
     * @param id     the sound id
     * @return {@code true} if the id was known and played
     */
    default boolean playFrom(Entity entity, ContentId id) {
        // An unknown id returns false before anything plays. A known id replays with the volume
        // and pitch registered in its info.
        Optional<SoundInfo> info = info(id);
        return info.isPresent() && playFrom(entity, id, info.get().volume(), info.get().pitch());
    }

    /**
     * Plays a sound at an entity's current location with the given volume and
     * pitch.
     *
     * @param entity the entity
     * @param id     the sound id
     * @param volume the volume
     * @param pitch  the pitch
     * @return {@code true} if played
     */
    default boolean playFrom(Entity entity, ContentId id, float volume, float pitch) {
        // A null entity returns false. The sound is placed where the entity is at this call and
        // does not follow it afterwards.
        return entity != null && playAt(entity.getLocation(), id, volume, pitch);
    }

    /**
     * Stops a sound for one player by the sound's event key.
     *
     * @param player the hearing player
     * @param id     the sound id
     * @return {@code true} if the id was known
     */
    default boolean stop(Player player, ContentId id) {
        Optional<SoundInfo> info = info(id);
        // A null player or an unknown id returns false and stops nothing.
        if (player == null || info.isEmpty()) return false;
        // Stops by the sound's event key, so every playing instance of that event stops, not only
        // ones started through this registry.
        player.stopSound(info.get().event());
        // Returns true for a known id even when nothing was playing.
        return true;
    }
}
