/* Stand-in for the server's blocks: a position in a world whose type the world keeps. */
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BlockBehaviour extends Behaviour {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    BlockBehaviour(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static Block make(World world, int x, int y, int z) { return Things.make(new BlockBehaviour(world, x, y, z), Block.class); }

    public World getWorld() { return world; }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    public Location getLocation() { return new Location(world, x, y, z); }

    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }

    public Material getType() { return WorldBehaviour.of(world).type(x, y, z); }

    public void setType(Material type) { WorldBehaviour.of(world).type(x, y, z, type); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public Block getRelative(int dx, int dy, int dz) { return make(world, x + dx, y + dy, z + dz); }

    /**
     * Only AIR counts as empty here, while Bukkit's blocks also count cave air and void air as
     * empty.
     */
    public boolean isEmpty() { return getType() == Material.AIR; }

    /** Every block of the stand-in's worlds lies in plains. */
    public org.bukkit.block.Biome getBiome() { return () -> org.bukkit.NamespacedKey.minecraft("plains"); }

    /** Blocks are values: two blocks at one place are equal. */
    @Override
    public boolean same(Object other) {
        BlockBehaviour b = Things.behaviour(other);
        return b != null && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int sameHash() { return java.util.Objects.hash(world.getName(), x, y, z); }

    @Override
    public String describe() { return "Block[" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "]"; }
}
