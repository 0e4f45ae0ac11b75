package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** Fired when a custom mob dies, after its loot is rolled. */
public final class EntityDeathEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final LivingEntity entity;
    private final ContentId id;
    private final Player killer;
    private final List<ItemStack> drops;

    /**
     * @param entity the mob
     * @param id     what it is
     * @param killer the player who killed it, or null
     * @param drops  what it drops; the death's own list, so changes reach the drops
     */
    public EntityDeathEvent(final LivingEntity entity, final ContentId id, final Player killer,
                            final List<ItemStack> drops) {
        this.entity = entity;
        this.id = id;
        this.killer = killer;
        this.drops = drops;
    }

    public LivingEntity entity() {
        return this.entity;
    }

    public ContentId id() {
        return this.id;
    }

    /** The player who killed it, or null. */
    public Player killer() {
        return this.killer;
    }

    public List<ItemStack> drops() {
        return this.drops;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
