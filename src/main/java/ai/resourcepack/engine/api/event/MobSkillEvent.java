package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired just before a mob skill runs: who cast it, which mob, which skill,
 * what triggered it, and the triggering entity. Cancelling it stops the skill.
 */
public final class MobSkillEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final LivingEntity caster;
    private final ContentId mob;
    private final String skill;
    private final String trigger;
    private final Entity triggerEntity;

    private boolean cancelled;

    /**
     * Uses the no-argument Event constructor, so the event is synchronous. None of the arguments
     * is checked for null.
     */
    public MobSkillEvent(final LivingEntity caster, final ContentId mob, final String skill,
                         final String trigger, final Entity triggerEntity) {
        this.caster = caster;
        this.mob = mob;
        this.skill = skill;
        this.trigger = trigger;
        // May be null when no entity set off the trigger.
        this.triggerEntity = triggerEntity;
    }

    public LivingEntity caster() {
        return this.caster;
    }

    public ContentId mob() {
        return this.mob;
    }

    /** The skill name. */
    public String skill() {
        return this.skill;
    }

    /** The trigger that fired. */
    public String trigger() {
        return this.trigger;
    }

    /** The entity that triggered it, or {@code null} when there was none. */
    public Entity triggerEntity() {
        return this.triggerEntity;
    }

    /**
     * Cancelling only sets this flag. Stopping the skill is up to the code that fired the event.
     */
    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static by Bukkit rule, and it shares the list returned by getHandlers().
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
