/* Stand-in for the server's worlds: blocks by position, the entities in the world, spawning, chunks unloaded and loaded again by hand. */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Keeps a world's state in plain collections: entities in a copy-on-write list changed by spawn,
 * add and chunk unload and load; block types by packed position, with air left out; and chunk
 * proxies made on first request. Unloading sets aside the entities whose block coordinates shifted
 * right by 4 match the chunk. Loading puts them back and then fires EntitiesLoadEvent outside the
 * lock.
 */
public class WorldBehaviour extends Behaviour {
    private final String name;
    private final UUID uid;
    private final File folder;
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<Long, List<Entity>> unloaded = new HashMap<>();

    public WorldBehaviour(String name, File folder) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.folder = folder;
    }

    public static WorldBehaviour of(World world) { return Things.behaviour(world); }

    public World world() { return (World) self; }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name); }

    public File getWorldFolder() { return folder; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof LivingEntity living) out.add(living);
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player player) out.add(player);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add((T) e);
        return out;
    }

    /**
     * Only entity positions are compared with the box around the location, not each entity's own
     * bounding box as in Bukkit.
     */
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y && Math.abs(l.getZ() - at.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z, java.util.function.Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>(getNearbyEntities(at, x, y, z));
        out.removeIf(e -> !filter.test(e));
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, null); }

    /** A new entity of the type asked for, set up by {@code setup} before it joins the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        EntityType kind = EntityType.of(type);
        if (kind == null) throw new IllegalArgumentException("cannot spawn " + type.getName());
        List<Class<?>> interfaces = new ArrayList<>(List.of(kind.interfaces()));
        if (!interfaces.contains(type)) interfaces.add(type);
        Location place = at.clone();
        place.setWorld(world());
        EntityBehaviour behaviour = kind.isAlive()
            ? new LivingBehaviour(kind, place, UUID.randomUUID())
            : new EntityBehaviour(kind, place, UUID.randomUUID());
        T entity = Things.make(behaviour, interfaces.toArray(new Class<?>[0]));
        if (setup != null) setup.accept(entity);
        entities.add(entity);
        org.geysermc.geyser.GeyserImpl.spawned(entity);
        return entity;
    }

    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type.getEntityClass()); }

    /** Adds an entity made elsewhere (a joining player). */
    public void add(Entity entity) { entities.add(entity); }

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public Block getBlockAt(int x, int y, int z) { return BlockBehaviour.make(world(), x, y, z); }

    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    Material type(int x, int y, int z) { return blocks.getOrDefault(pack(x, y, z), Material.AIR); }

    void type(int x, int y, int z, Material type) {
        if (type == null || type == Material.AIR) blocks.remove(pack(x, y, z));
        else blocks.put(pack(x, y, z), type);
    }

    public synchronized Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> Things.make(new ChunkBehaviour(world(), x, z), Chunk.class));
    }

    public synchronized boolean isChunkLoaded(int x, int z) { return !unloaded.containsKey(((long) x << 32) ^ (z & 0xFFFFFFFFL)); }

    /** Takes a chunk out of memory with the entities in it (nothing unloads by itself here). */
    public synchronized void unloadChunk(int x, int z) {
        List<Entity> held = new ArrayList<>();
        for (Entity e : entities) if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) held.add(e);
        entities.removeAll(held);
        unloaded.put(((long) x << 32) ^ (z & 0xFFFFFFFFL), held);
    }

    /** Brings an unloaded chunk back with its entities, announced by EntitiesLoadEvent. */
    public void loadChunk(int x, int z) {
        List<Entity> held;
        synchronized (this) {
            held = unloaded.remove(((long) x << 32) ^ (z & 0xFFFFFFFFL));
            if (held == null) return;
            entities.addAll(held);
        }
        StandinServer.get().getPluginManager().callEvent(new org.bukkit.event.world.EntitiesLoadEvent(held));
    }

    public synchronized Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    /** Where joining players appear. */
    public Location getSpawnLocation() { return new Location(world(), 0.5, 64, 0.5); }

    /**
     * All three times follow the scheduler's tick count, so a time stored through the proxy's
     * setter is never read back here, unlike a Bukkit world whose time of day can be changed.
     */
    public long getTime() { return StandinServer.get().scheduler().currentTick() % 24000; }

    public long getFullTime() { return StandinServer.get().scheduler().currentTick(); }

    public long getGameTime() { return StandinServer.get().scheduler().currentTick(); }

    /** Every player within hearing (16 blocks, further for a louder sound) hears it. */
    public void playSound(Location at, String sound, org.bukkit.SoundCategory category, float volume, float pitch) {
        double range = 16 * Math.max(1, volume);
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(at) <= range * range) player.playSound(at, sound, category, volume, pitch);
        }
    }

    /** Every player within 32 blocks sees the particles: printed as what they are shown. */
    public <T> void spawnParticle(org.bukkit.Particle particle, Location at, int count, double dx, double dy, double dz,
                                  double extra, T data) {
        // The offsets and extra are not used, and the particles reach each nearby player as one
        // line of text rather than as particles sent to a client.
        String what = String.format(java.util.Locale.ROOT, "particle %s x%d at %.1f %.1f %.1f%s", particle.name().toLowerCase(java.util.Locale.ROOT),
            count, at.getX(), at.getY(), at.getZ(), data == null ? "" : " (" + data + ")");
        for (Player player : getPlayers()) {
            if (player.getLocation().distanceSquared(at) <= 32 * 32) ((PlayerBehaviour) Things.behaviour(player)).shown(what);
        }
    }

    /** As in Bukkit, a particle that takes data cannot be spawned without it. */
    public void spawnParticle(org.bukkit.Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        if (particle.getDataType() != Void.class) throw new IllegalArgumentException("missing required data " + particle.getDataType());
        spawnParticle(particle, at, count, dx, dy, dz, extra, null);
    }

    /** The nearest entity the filter takes whose box, grown by {@code size}, the ray meets; an interaction's box is its own size. */
    public org.bukkit.util.RayTraceResult rayTraceEntities(Location start, org.bukkit.util.Vector direction, double max, double size,
                                                           java.util.function.Predicate<? super Entity> filter) {
        org.bukkit.util.RayTraceResult nearest = null;
        for (Entity e : entities) {
            if (!filter.test(e)) continue;
            Location l = e.getLocation();
            // Every entity but an interaction gets a fixed box 0.6 wide, not its own width as in
            // Bukkit.
            double half = e instanceof org.bukkit.entity.Interaction i ? i.getInteractionWidth() / 2 : 0.3;
            double height = e instanceof org.bukkit.entity.Interaction i ? i.getInteractionHeight() : e.getHeight();
            org.bukkit.util.RayTraceResult hit = new org.bukkit.util.BoundingBox(l.getX() - half - size, l.getY() - size, l.getZ() - half - size,
                l.getX() + half + size, l.getY() + height + size, l.getZ() + half + size).rayTrace(start.toVector(), direction, max);
            if (hit != null && (nearest == null || hit.getHitPosition().distanceSquared(start.toVector())
                < nearest.getHitPosition().distanceSquared(start.toVector()))) {
                nearest = new org.bukkit.util.RayTraceResult(hit.getHitPosition(), e);
            }
        }
        return nearest;
    }

    /** A dropped item entity, where it fell. */
    public org.bukkit.entity.Item dropItemNaturally(Location at, org.bukkit.inventory.ItemStack item) {
        return spawn(at, org.bukkit.entity.Item.class, dropped -> dropped.setItemStack(item.clone()));
    }

    /**
     * These are fixed overworld bounds for every world, whereas in Bukkit they depend on the
     * dimension.
     */
    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    @Override
    public String describe() { return "World[" + name + "]"; }
}
