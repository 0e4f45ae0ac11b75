package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityInfo;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Callbacks the engine makes about its mobs. {@link #NONE} does nothing.
 *
 * <p>{@link #condition} answers authored condition text; by default every condition passes.
 */
public interface MobHooks {

    /**
     * Implements only the two abstract callbacks. condition keeps its default, so every condition
     * passes.
     */
    static MobHooks NONE = new MobHooks() {
        @Override
        public void spawned(LivingEntity body, ContentId id) {
        }

        @Override
        public void looked(LivingEntity body, ContentId id, EntityInfo info, long now) {
        }
    };

    /** A body was spawned for the given content. */
    void spawned(LivingEntity body, ContentId id);

    /** A scan saw the body. */
    void looked(LivingEntity body, ContentId id, EntityInfo info, long now);

    /**
     * Is an authored condition true for this mob against this trigger?
     *
     * <p>Without anything able to judge a condition, it is let through rather than dropping loot.
     */
    default boolean condition(LivingEntity body, Entity trigger, String condition) {
        // With this default, a table's conditions never stop its drops.
        return true;
    }
}
