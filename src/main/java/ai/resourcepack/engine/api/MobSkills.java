package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Entity;

/**
 * The shared skill runner: named skills of mechanics, conditions and targeters, plus a per-mob stance.
 */
public interface MobSkills {

    /** Registers a mechanic under a name, with optional aliases. */
    void registerMechanic(String name, SkillMechanic mechanic, String... aliases);

    /** Registers a condition under a name, with optional aliases. */
    void registerCondition(String name, SkillCondition condition, String... aliases);

    /** Registers a targeter under a name, with optional aliases. */
    void registerTargeter(String name, SkillTargeter targeter, String... aliases);

    /** The loaded skill ids. */
    Collection<ContentId> skills();

    /** Runs a skill from one caster on one target. */
    boolean cast(Entity caster, String skill, Entity target);

    /** The mob's current stance, if any. */
    Optional<String> stance(Entity entity);

    /** Sets the mob's stance. */
    void stance(Entity entity, String stance);

}
