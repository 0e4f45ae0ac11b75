package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The registry of vehicles.
 */
public interface Vehicles {

    /**
     * The registered vehicle ids.
     *
     * @return the ids
     */
    List<ContentId> ids();

    /**
     * Looks up a vehicle's description by id.
     *
     * @param id the content id
     * @return its info, or empty if unknown
     */
    Optional<VehicleInfo> info(ContentId id);

    /**
     * Spawns a vehicle from its definition at a location.
     *
     * @param at the spawn location
     * @param id the vehicle's content id
     * @return the spawned vehicle, or empty when it did not spawn
     */
    Optional<Vehicle> spawn(Location at, ContentId id);

    /**
     * The vehicle an entity belongs to, if any.
     *
     * @param entity the entity
     * @return the vehicle, or empty
     */
    Optional<Vehicle> at(Entity entity);

    /**
     * The vehicle a player is in, or empty.
     *
     * @param player the player to look up
     * @return the vehicle, or empty when riding nothing
     */
    Optional<Vehicle> of(Player player);

    /**
     * Whether a player is riding a vehicle.
     *
     * @param player the player's UUID
     * @return {@code true} while riding
     */
    boolean isRiding(UUID player);

    /**
     * The vehicles within a radius of a location.
     *
     * @param origin the queried location
     * @param range  the radius
     * @return the vehicles within range
     */
    List<Vehicle> near(Location origin, double range);

    /**
     * The currently-loaded vehicles.
     *
     * @return the loaded vehicles
     */
    List<Vehicle> loaded();
}
