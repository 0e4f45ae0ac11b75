package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * The registry of custom entities: listing them, spawning one, reading its state, playing animations, and building
 * its egg.
 */
public interface Mobs {

    /** Entity ids in the pack. */
    Collection<ContentId> ids();

    /** Describes an entity. */
    Optional<EntityInfo> info(ContentId id);

    /** Spawns an entity. */
    Optional<Entity> spawn(Location where, ContentId id);

    /** Spawns an entity at a level; by default the level is ignored. */
    default Optional<Entity> spawn(Location where, ContentId id, int level) {
        // Without an override, the level is dropped and the mob spawns as the two-argument spawn
        // does.
        return spawn(where, id);
    }

    /** The content id of an entity, if it is ours. */
    Optional<ContentId> idOf(Entity entity);

    /** Whether an entity is one of ours. */
    default boolean isMob(Entity entity) {
        return idOf(entity).isPresent();
    }

    /** The entity's level; 1 by default. */
    default int level(Entity entity) {
        // Without an override, every mob reports level 1, whatever it was spawned at.
        return 1;
    }

    /** Our entities inside a radius of a point, nearest first. */
    default List<Entity> near(Location centre, double radius) {
        // A null centre, a null world or a radius of zero or less gives an empty, immutable list.
        if (centre == null || centre.getWorld() == null || radius <= 0) return List.of();
        final var found = new ArrayList<Entity>();
        // The search is a box with half-size radius, so its corners reach further than the radius.
        for (final var entity : centre.getWorld().getNearbyEntities(centre, radius, radius, radius)) {
            // This trims the box to a sphere. At radius 2, an entity offset by (2, 2, 0) is inside
            // the box but has distance² 8 > 4, so it is dropped.
            if (isMob(entity) && entity.getLocation().distanceSquared(centre) <= radius * radius) found.add(entity);
        }
        // Squared distances sort in the same order as real distances, so no square root is needed.
        found.sort(Comparator.comparingDouble(other -> other.getLocation().distanceSquared(centre)));
        // The result is a mutable list, unlike the List.of() returned by the guard.
        return found;
    }

    /** An entity's current state, if any. */
    Optional<MobState> state(Entity entity);

    /** Plays a state's animation on an entity. */
    boolean play(Entity entity, MobState state);

    /** Plays a named animation at a speed. */
    boolean play(Entity entity, String clip, double speed);

    /** The egg item for an entity at a level. */
    Optional<ItemStack> egg(ContentId id, int level);

}
