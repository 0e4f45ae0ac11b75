/* Stand-in for the server's chunks: loaded unless the world unloaded them; the entities standing in them. */
package standin;

import org.bukkit.World;
import org.bukkit.entity.Entity;

public class ChunkBehaviour extends Behaviour {
    private final World world;
    private final int x;
    private final int z;

    ChunkBehaviour(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public World getWorld() { return world; }

    private final DataContainer data = new DataContainer();

    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    /**
     * Unlike Spigot, which first loads an unloaded chunk for this call, this stub loads nothing.
     */
    public Entity[] getEntities() {
        return world.getEntities().stream()
            .filter(e -> e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z)
            .toArray(Entity[]::new);
    }

    @Override
    public String describe() { return "Chunk[" + x + "," + z + "]"; }
}
