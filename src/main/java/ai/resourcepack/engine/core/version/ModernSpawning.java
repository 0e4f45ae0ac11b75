package ai.resourcepack.engine.core.version;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Spawning against the API the jar was compiled with, which is the modern one.
 *
 * <p>Nothing touches this class until {@link Spawning} has checked that the
 * modern API is actually there.</p>
 */
final class ModernSpawning {

    private ModernSpawning() {}

    static <T extends Entity> T spawn(World world, Location where, Class<T> type, Consumer<? super T> dress) {
        // The method reference adapts the caller's consumer to the parameter type of the compiled
        // overload.
        return world.spawn(where, type, dress::accept);
    }
}
