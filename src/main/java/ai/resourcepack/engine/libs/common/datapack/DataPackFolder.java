package ai.resourcepack.engine.libs.common.datapack;

import java.nio.file.Path;

import org.bukkit.World;

/**
 * Where a world keeps its datapacks.
 */
public final class DataPackFolder {

    private DataPackFolder() {
    }

    /** The folder of the datapack {@code name} in the world's {@code datapacks/}. */
    public static Path of(final World world, final String name) {
        return world.getWorldFolder().toPath().resolve("datapacks").resolve(name);
    }
}
