package ai.resourcepack.engine.api;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * The runtime context handed to mechanics, targeters and conditions while a
 * skill plays.
 *
 * <p>The structured reads ({@link #string}, {@link #number}, {@link #integer},
 * {@link #bool}) look up an option by its key and aliases, falling back to the
 * given default. {@link #fill} fills placeholders in a line of text against
 * this cast.
 */
public interface SkillCast {

    /**
     * The entity the skill runs as.
     *
     * @return the caster
     */
    LivingEntity caster();

    /**
     * The mob the skill belongs to, when the cast is a mob's.
     *
     * @return the mob id, or empty
     */
    Optional<ContentId> mob();

    /**
     * The entity that triggered the skill, when there is one.
     *
     * @return the trigger entity, or empty
     */
    Optional<Entity> trigger();

    /**
     * The cast's target entity, when there is one.
     *
     * @return the target, or empty
     */
    Optional<Entity> target();

    /**
     * Where the skill is anchored.
     *
     * @return the anchor location
     */
    Location location();

    /**
     * The power multiplier of the cast.
     *
     * @return the power multiplier
     */
    double power();

    /**
     * The stance of the cast, when there is one.
     *
     * @return the stance, or empty
     */
    Optional<String> stance();

    /**
     * A string-valued option.
     *
     * @param option the option key
     * @param otherwise the value when nothing resolves
     * @param aliases the fallback aliases
     * @return the resolved value
     */
    String string(String option, String otherwise, String... aliases);

    /**
     * A numeric option.
     *
     * @param option the option key
     * @param otherwise the amount when nothing resolves
     * @param aliases the fallback aliases
     * @return the resolved amount
     */
    double number(String option, double otherwise, String... aliases);

    /**
     * {@link #number}, rounded to the nearest whole number.
     *
     * @param option the option key
     * @param otherwise the amount when nothing resolves
     * @param aliases the fallback aliases
     * @return the rounded amount
     * @see #number
     */
    default int integer(String option, int otherwise, String... aliases) {
        // Math.round(double) returns a long, which is narrowed to int here. Halves round toward
        // positive infinity: 2.5 becomes 3, -2.5 becomes -2 and 2.4 becomes 2. The int default is
        // widened to double for the lookup, so when nothing resolves it comes back unchanged. The
        // aliases pass straight through, so key and alias resolution match number().
        return (int) Math.round(number(option, otherwise, aliases));
    }

    /**
     * A boolean option.
     *
     * @param option the option key
     * @param otherwise the flag when nothing resolves
     * @param aliases the fallback aliases
     * @return the resolved flag
     */
    boolean bool(String option, boolean otherwise, String... aliases);

    /**
     * Fills the placeholders of a line of text against this cast.
     *
     * @param text the line to fill
     * @return the filled line
     */
    String fill(String text);
}
