package ai.resourcepack.engine.api;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * A spawned vehicle: its chassis entity and where it is now.
 */
public interface Vehicle {

    /** Whether the vehicle is still in the world. */
    boolean isValid();

    /** Where the vehicle is now. */
    Location location();

    /** The entity the vehicle's body rides on. */
    Entity chassis();
}
