/* Stand-in for the server's entities: what every entity does (place, identity, passengers, removal, data). */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

public class EntityBehaviour extends Behaviour {
    private static final AtomicInteger IDS = new AtomicInteger();

    protected final UUID uuid;
    protected final int id = IDS.incrementAndGet();
    protected final EntityType type;
    protected Location location;
    protected boolean removed;
    protected final DataContainer data = new DataContainer();
    protected final List<Entity> passengers = new ArrayList<>();
    protected final Set<String> tags = new LinkedHashSet<>();
    protected Entity vehicle;

    public EntityBehaviour(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location.clone();
        this.uuid = uuid;
    }

    public Entity entity() { return (Entity) self; }

    public UUID getUniqueId() { return uuid; }

    public int getEntityId() { return id; }

    public EntityType getType() { return type; }

    public Location getLocation() { return location.clone(); }

    public Location getLocation(Location into) {
        if (into == null) return null;
        into.setWorld(location.getWorld());
        into.setX(location.getX());
        into.setY(location.getY());
        into.setZ(location.getZ());
        into.setYaw(location.getYaw());
        into.setPitch(location.getPitch());
        return into;
    }

    public World getWorld() { return location.getWorld(); }

    public Server getServer() { return StandinServer.get(); }

    /**
     * Here a vehicle moves and carries its riders along, and a teleported rider stays mounted; in
     * Bukkit, teleporting an entity that has passengers returns false, and a rider is dismounted
     * first.
     */
    public boolean teleport(Location to) {
        if (removed) return false;
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            WorldBehaviour.of(from).entities.remove(self);
            WorldBehaviour.of(to.getWorld()).entities.add(entity());
        }
        for (Entity passenger : passengers) {
            EntityBehaviour rider = Things.behaviour(passenger);
            if (rider != null) rider.carry();
        }
        return true;
    }

    /** A rider is moved with its vehicle but keeps its own facing, as in the game. */
    private void carry() {
        Location at = vehicle.getLocation();
        at.setYaw(location.getYaw());
        at.setPitch(location.getPitch());
        location = at;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        if (vehicle != null) vehicle.removePassenger(entity());
        for (Entity passenger : List.copyOf(passengers)) removePassenger(passenger);
        WorldBehaviour.of(location.getWorld()).entities.remove(self);
    }

    public boolean isValid() { return !removed; }

    public boolean isDead() { return removed; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    /**
     * Adding an entity as its own passenger is not refused here, while Bukkit throws
     * IllegalArgumentException.
     */
    public boolean addPassenger(Entity passenger) {
        EntityBehaviour rider = Things.behaviour(passenger);
        if (rider == null || passengers.contains(passenger)) return false;
        if (rider.vehicle != null) rider.vehicle.removePassenger(passenger);
        passengers.add(passenger);
        rider.vehicle = entity();
        rider.carry();
        return true;
    }

    public boolean removePassenger(Entity passenger) {
        EntityBehaviour rider = Things.behaviour(passenger);
        if (!passengers.remove(passenger)) return false;
        if (rider != null) rider.vehicle = null;
        return true;
    }

    public Entity getVehicle() { return vehicle; }

    public boolean isInsideVehicle() { return vehicle != null; }

    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(entity()); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(location.getWorld().getNearbyEntities(location, x, y, z));
        out.remove(self);
        return out;
    }

    public Set<String> getScoreboardTags() { return tags; }

    public boolean addScoreboardTag(String tag) { return tags.add(tag); }

    public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }

    public String getName() {
        Object custom = thing.value("CustomName");
        // Without a custom name, this gives the type's constant in lower case (zombie), where
        // Bukkit gives the entity's display name (Zombie).
        return custom != null ? custom.toString() : type.name().toLowerCase(java.util.Locale.ROOT);
    }

    public void sendMessage(String message) {}

    public void sendMessage(String... messages) {
        for (String message : messages) entity().sendMessage(message);
    }

    /**
     * This is always false here, while Bukkit entities still hold permissions whose default is
     * true.
     */
    public boolean hasPermission(String name) { return false; }

    public boolean isPermissionSet(String name) { return false; }

    public boolean isOp() { return false; }

    @Override
    public String describe() { return type + "[" + getName() + " #" + id + "]"; }
}
