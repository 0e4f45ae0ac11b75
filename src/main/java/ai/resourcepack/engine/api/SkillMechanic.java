package ai.resourcepack.engine.api;

/**
 * Something a skill does.
 */
@FunctionalInterface
public interface SkillMechanic {

    /**
     * Runs the mechanic.
     *
     * @param cast the runtime cast context
     * @return the mechanic's result
     */
    boolean cast(SkillCast cast);
}
