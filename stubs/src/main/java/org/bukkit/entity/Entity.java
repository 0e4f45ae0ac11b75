// Stand-in for Bukkit's Entity (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Stand-in for Bukkit's Entity. */
public interface Entity extends CommandSender, PersistentDataHolder {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    boolean isValid();

    boolean isDead();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    Entity getVehicle();

    List<Entity> getNearbyEntities(double x, double y, double z);

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setGravity(boolean gravity);

    void setSilent(boolean silent);

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    double getHeight();

    boolean isOnGround();

    void setFireTicks(int ticks);

    boolean isCustomNameVisible();

    BoundingBox getBoundingBox();

    void setGlowing(boolean glowing);

    EntityDamageEvent getLastDamageCause();

    boolean leaveVehicle();

    int getFireTicks();

    int getFreezeTicks();

    void setFreezeTicks(int ticks);

    boolean isInWater();

    boolean isInsideVehicle();
}
