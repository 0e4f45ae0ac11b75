package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * The registry of shader objects — display entities spawned from registered
 * definitions.
 */
public interface ShaderObjects {

    /**
     * Whether the registry accepts spawns.
     *
     * @return {@code true} while spawning is possible
     */
    boolean supported();

    /**
     * The registered object ids.
     *
     * @return the ids
     */
    List<ContentId> ids();

    /**
     * Looks up an object's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<ShaderObjectInfo> info(ContentId id);

    /**
     * Spawns an object at a location at its registered size.
     *
     * @param at the spawn location
     * @param id the object id
     * @return the spawned object, or empty when it did not spawn
     */
    Optional<ShaderObject> spawn(Location at, ContentId id);

    /**
     * Spawns an object at a location with the given size.
     *
     * @param at   the spawn location
     * @param id   the object id
     * @param size the size
     * @return the spawned object, or empty when it did not spawn
     */
    Optional<ShaderObject> spawn(Location at, ContentId id, double size);

    /**
     * The shader object an entity belongs to.
     *
     * @param entity the entity to test
     * @return its object, or empty
     */
    Optional<ShaderObject> at(Entity entity);

    /**
     * The objects within a radius of a location.
     *
     * @param origin the queried location
     * @param range  the radius in blocks
     * @return the objects within range
     */
    List<ShaderObject> near(Location origin, double range);

    /**
     * Every loaded object.
     *
     * @return the loaded objects
     */
    List<ShaderObject> loaded();
}
