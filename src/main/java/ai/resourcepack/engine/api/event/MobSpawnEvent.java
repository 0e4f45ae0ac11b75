package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityInfo;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a custom mob spawns; cancelling it stops the spawn, and a listener may change its level. */
public final class MobSpawnEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ContentId id;
    private final EntityInfo info;
    private final Location location;
    private final boolean natural;
    private int level;
    private boolean cancelled;

    /**
     * @param id       the mob
     * @param info     what it is
     * @param location where it spawns
     * @param level    the level it spawns at, 1 or more
     * @param natural  whether it replaces a natural vanilla spawn
     */
    public MobSpawnEvent(final ContentId id, final EntityInfo info, final Location location, final int level,
                         final boolean natural) {
        this.id = id;
        this.info = info;
        this.location = location;
        this.level = level;
        this.natural = natural;
    }

    public ContentId id() {
        return this.id;
    }

    public EntityInfo info() {
        return this.info;
    }

    /** A copy: changing it does not move the spawn. */
    public Location location() {
        return this.location.clone();
    }

    public boolean natural() {
        return this.natural;
    }

    /** The level the mob spawns at. */
    public int level() {
        return this.level;
    }

    /** Sets the level the mob spawns at; below 1 reads as 1. */
    public void level(final int level) {
        this.level = Math.max(1, level);
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

}
