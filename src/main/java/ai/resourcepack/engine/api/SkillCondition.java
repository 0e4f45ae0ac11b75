package ai.resourcepack.engine.api;

/**
 * A gate on a cast.
 */
@FunctionalInterface
public interface SkillCondition {

    /**
     * Tests the cast.
     *
     * @param cast the runtime cast context
     * @return true when the cast passes the gate
     */
    boolean test(SkillCast cast);
}
