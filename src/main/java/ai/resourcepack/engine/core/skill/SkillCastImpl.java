/*
 * Gives one skill line's mechanics a view of the shared context, the line's own arguments and a
 * current target, and answers their questions about the caster, target, location and typed
 * argument values. Every argument read goes through raw, which tries the key and then the aliases;
 * string and number then pass the found text through fill, which resolves scope and field
 * placeholders against the caster, trigger, target or skill data. A null target stands for the
 * caster. aimedAt copies a cast but keeps the same context object, so every copy sees the same
 * context state.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.SkillCast;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * One line's execution view: the shared {@link SkillContext}, the line's arguments and the current target.
 */
final class SkillCastImpl implements SkillCast {

    final SkillContext context;

    final SkillLine.Args args;

    /** Current target. null = the caster; otherwise a {@link Location} or an {@link Entity}. */
    final Object target;

    private final SkillRuntime runtime;

    SkillCastImpl(final SkillRuntime runtime, final SkillContext context, final SkillLine.Args args, final Object target) {
        this.runtime = runtime;
        this.context = context;
        // A null args becomes NONE, so raw and the typed readers can call get without checking for
        // null.
        this.args = args == null ? SkillLine.Args.NONE : args;
        this.target = target;
    }

    /** A copy of this cast with the same context and arguments, aimed at another target. */
    SkillCastImpl aimedAt(final Object at) {
        return new SkillCastImpl(this.runtime, this.context, this.args, at);
    }

    @Override
    public LivingEntity caster() {
        return this.context.caster;
    }

    @Override
    public Optional<ContentId> mob() {
        return Optional.ofNullable(this.context.mob);
    }

    @Override
    public Optional<Entity> trigger() {
        return Optional.ofNullable(this.context.trigger);
    }

    @Override
    public Optional<Entity> target() {
        // Both a null target (the caster) and a Location target give empty here, even though
        // entity() returns the caster for null.
        return this.target instanceof Entity ? Optional.of((Entity) this.target) : Optional.empty();
    }

    /** Entity-or-caster for entity-only mechanics; null while the target is a Location. */
    Entity entity() {
        // There are three cases: an Entity target returns itself, null returns the caster, and a
        // Location target returns null.
        return this.target instanceof Entity ? (Entity) this.target : this.target == null ? this.context.caster : null;
    }

    @Override
    public Location location() {
        if (this.target instanceof Location) {
            // Cloned so that a caller changing the returned Location cannot move the stored
            // target.
            return(( Location ) this.target).clone();
        }
        // A target that is the caster falls through to casterLocation, so a caster that is no
        // longer valid still yields the recorded death location when one exists.
        if (this.target instanceof Entity && this.target != this.context.caster) {
            return(( Entity ) this.target).getLocation();
        }
        return this.context.casterLocation();
    }

    @Override
    public double power() {
        return this.context.power;
    }

    @Override
    public Optional<String> stance() {
        final String stance = this.context.state.stance;
        // An empty stance string counts the same as no stance.
        return stance != null && !stance.isEmpty() ? Optional.of(stance) : Optional.empty();
    }

    /** The key's raw value, falling back to the aliases when the key is absent. */
    String raw(final String key, final String... aliases) {
        String value = this.args.get(key);
        if (value == null) {
            // The aliases are consulted only when the key itself returns null.
            value = this.args.get(aliases);
        }
        return value;
    }

    @Override
    public String string(final String key, final String otherwise, final String... aliases) {
        final String value = raw(key, aliases);
        // The fallback is returned as given and is not filled, while a found value has its
        // placeholders resolved.
        return value == null ? otherwise : fill(value);
    }

    @Override
    public double number(final String key, final double otherwise, final String... aliases) {
        final String value = raw(key, aliases);
        if (value == null) {
            return otherwise;
        }
        // Re-resolved every read: a range value such as `4-5` is drawn afresh each time.
        return Ranged.pick(fill(value), ThreadLocalRandom.current()).orElse(otherwise);
    }

    @Override
    public boolean bool(final String key, final boolean otherwise, final String... aliases) {
        final String value = raw(key, aliases);
        if (value == null) {
            return otherwise;
        }
        final String text = value.trim().toLowerCase(Locale.ROOT);
        // Any other text yields false rather than the fallback; for example " Yes " trims and
        // lowercases to "yes", which is true, while "maybe" is false.
        return text.equals("true") || text.equals("yes") || text.equals("1") || text.equals("on");
    }

    /**
     * Resolves caster, trigger, target and skill placeholder tokens in the text;
     * unknown fields return null.
     */
    @Override
    public String fill(final String text) {
        return SkillText.fill(text, (scope, field) ->
        {
            switch (scope) {
            case "caster":
                return field(this.context.caster, field, this.context.state.stance);
            case "trigger":
                return field(this.context.trigger, field, this.runtime.stanceOf(this.context.trigger));
            case "target":
                if (this.target instanceof Entity) {
                    return field(( Entity ) this.target, field, this.runtime.stanceOf((Entity) this.target));
                }
                if (this.target instanceof Location) {
                    final Location at = ( Location ) this.target;
                    switch (field) {
                    // "l.x" and "x" name the same coordinate; any other field on a Location target
                    // resolves to null.
                    case "l.x":
                    case "x":
                        return SkillText.number(at.getX());
                    case "l.y":
                    case "y":
                        return SkillText.number(at.getY());
                    case "l.z":
                    case "z":
                        return SkillText.number(at.getZ());
                    default:
                        return null;
                    }
                }
                // Reached only when the target is null, meaning the caster, so target placeholders
                // then read the caster together with its own stance.
                return field(this.context.caster, field, this.context.state.stance);
            case "skill":
                switch (field) {
                case "power":
                    return SkillText.number(this.context.power);
                case "damage":
                case "var.damage-amount":
                case "var.damage.amount":
                    // All three damage names read the damage amount that the triggering run
                    // carried.
                    return SkillText.number(this.context.run.damage);
                case "trigger":
                    return this.context.triggerName;
                default:
                    return null;
                }
            default:
                return null;
            }
        });
    }

    private String field(final Entity entity, final String field, final String stance) {
        // A null entity, such as a cast with no trigger, resolves to null just as an unknown field
        // does.
        if (entity == null) {
            return null;
        }
        if (field.equals("level") || field.equals("lvl")) {
            // "level" and "lvl" are answered by the host rather than by SkillText.
            return String.valueOf(this.runtime.host.level(entity));
        }
        if (field.startsWith("var.")) {
            // The substring strips the "var." prefix, so "var.hits" looks up the variable "hits".
            final String value = this.runtime.variable(entity, field.substring(4));
            // An unset variable yields an empty string rather than the null that unknown fields
            // give.
            return value == null ? "" : value;
        }
        return SkillText.field(entity, field, stance);
    }
}
