package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * A query that chooses who or where a cast acts: entities through
 * {@link #entities}, locations through {@link #locations}. Both are empty
 * unless overridden.
 */
public interface SkillTargeter {

    /**
     * The targeted entities. Empty by default.
     *
     * @param cast the runtime cast context
     * @return the targeted entities
     */
    default Collection<Entity> entities(SkillCast cast) {
        // List.of() is immutable, so callers must copy it before adding to it.
        return List.of();
    }

    /**
     * The targeted locations. Empty by default.
     *
     * @param cast the runtime cast context
     * @return the targeted locations
     */
    default Collection<Location> locations(SkillCast cast) {
        // Immutable empty list; an entity-only targeter leaves this as is.
        return List.of();
    }
}
