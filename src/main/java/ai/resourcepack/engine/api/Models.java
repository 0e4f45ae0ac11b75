package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Models: discovery, binding models to entities and animating them, the placed-furniture registry, and seating.
 */
public interface Models {

    // --- bind surface ---

    /** Model ids in the loaded set. */
    List<String> ids();

    /** Describes a model, or empty when not loaded. */
    Optional<RigInfo> info(String modelId);

    /** A model's animation names. */
    List<String> animationsOf(String modelId);

    /** Whether a model is animated. */
    boolean isAnimated(String modelId);

    /** Binds an entity to a model. */
    boolean bind(Entity entity, ContentId modelId);

    /** Binds an entity to a model at a scale. */
    boolean bind(Entity entity, ContentId modelId, float scale);

    /** Binds an entity to a model at a scale, for a set of viewers. */
    boolean bind(Entity entity, ContentId modelId, float scale, Collection<? extends Player> viewers);

    /** Moves a bound entity to a location over ticks. */
    boolean move(Entity entity, Location to, int ticks);

    /** The length of an animation in a model, or empty when unknown. */
    OptionalDouble animationLength(String modelId, String clipName);

    /** Whether an animation loops. */
    boolean animationLoops(String modelId, String clipName);

    /** Moves a bound entity's animation to a time. */
    boolean seek(Entity entity, double seconds);

    /** Removes an entity's model. */
    boolean unbind(Entity entity);

    /** The model on an entity, or empty. */
    Optional<ContentId> modelOn(Entity entity);

    /** Starts an animation on a bound entity. */
    boolean animate(Entity entity, String clipName);

    /** Stops every animation a bound entity plays. */
    boolean stopAnimating(Entity entity);

    /** Whether an entity is one of our models. */
    boolean isModel(Entity entity);

    // --- placement registry ---

    /** The placement an entity belongs to, or empty. */
    Optional<Placement> at(Entity entity);

    /** The placements near a location, within a radius. */
    List<Placement> near(Location at, double radius);

    /** The placements in a chunk. */
    List<Placement> in(Chunk chunk);

    // --- placement verbs ---

    /** Places a model into the world at a location, by model id. */
    Optional<Placement> place(Location at, String modelId, PlaceOptions options);

    /** Places a model into the world at a location, by content id. */
    Optional<Placement> place(Location at, ContentId id, PlaceOptions options);

    /** An item for a model. */
    Optional<ItemStack> itemFor(String modelId, ItemOptions options);

    // --- seating ---

    /** Seats a player at a location. Not supported by default. */
    default boolean sit(Player player, Location where) {
        // Without an override, seating is unsupported and always returns false.
        return false;
    }

    /** Whether a player is seated. False by default. */
    default boolean isSeated(Player player) {
        // Kept consistent with sit: when sit isn't overridden, no player is ever seated.
        return false;
    }

    /** Stands a player up off their seat. Does nothing by default. */
    default void stand(Player player) {
    }

}
