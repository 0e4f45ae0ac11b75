package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/**
 * Facts shared by every line and {@code child}() context of one cast: who cast, what triggered it,
 * and the per-run state.
 */
final class SkillContext {

    final LivingEntity caster;

    final ContentId mob;

    final SkillState state;

    final Entity trigger;

    final String triggerName;

    /**
     * One Run object is shared by a context and all of its children.
     */
    final Run run;

    static final class Run
    {
        /** The triggering event, if any. */
        final Event event;

        /** Whether the triggering event is still live; starts true when there is an event. */
        boolean eventLive;

        int executed;

        /** Generation snapshot taken when the run started. */
        final int generation;

        /** Whether this run was caused by the caster's death. */
        final boolean death;

        final Location deathAt;

        /** Damage amount carried by the trigger. */
        final double damage;

        Run(final Event event, final int generation, final boolean death, final Location deathAt,
            final double damage) {
            this.event            = event;
            // Only a run with an event can start with a live event.
            this.eventLive        = event != null;
            this.generation       = generation;
            this.death            = death;
            this.deathAt          = deathAt;
            this.damage           = damage;
        }
    };

    /** Power multiplier, copied into child contexts. */
    double power = 1.0;

    /** Nesting depth: each child context is one deeper. */
    int depth;

    /** Targets handed down from the parent context. */
    List<Object> inherited;

    boolean top;

    SkillContext(final LivingEntity caster, final ContentId mob, final SkillState state, final Entity trigger,
        final String triggerName, final Run run) {
        this.caster               = caster;
        this.mob                  = mob;
        this.state                = state;
        this.trigger              = trigger;
        this.triggerName          = triggerName;
        this.run                  = run;
    }

    SkillContext child(final List<Object> inherited)
    {
        // State and run are passed on unchanged, so counters and eventLive changes are seen by
        // every level.
        final SkillContext child = new SkillContext(this.caster, this.mob, this.state, this.trigger, this.triggerName,
                this.run);
        child.power    = this.power;
        // top is not copied, so a child always starts with top false; inherited comes only from
        // the argument.
        child.depth   = this.depth + 1;
        child.inherited  = inherited;
        return child;
    }

    /** Death runs always count as alive; otherwise the caster must be valid and not dead. */
    boolean alive()
    {
        // Reads as death || (valid && !dead), so a death run counts as alive even after the caster
        // is removed.
        return this.run.death || this.caster.isValid() && !this.caster.isDead();
    }

    Location casterLocation()
    {
        // An invalid caster with a recorded death location yields a copy of that location.
        // Otherwise the caster's own location is used.
        if (!this.caster.isValid() && this.run.deathAt != null) {
            return this.run.deathAt.clone();
        }
        return this.caster.getLocation();
    }
}
