// Stand-in for Bukkit's EntityCombustByBlockEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's EntityCombustByBlockEvent. */
public class EntityCombustByBlockEvent extends EntityCombustEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public EntityCombustByBlockEvent(Entity combustee) { super(combustee); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
