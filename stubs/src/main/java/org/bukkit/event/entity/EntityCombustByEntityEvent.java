// Stand-in for Bukkit's EntityCombustByEntityEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's EntityCombustByEntityEvent. */
public class EntityCombustByEntityEvent extends EntityCombustEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    public EntityCombustByEntityEvent(Entity combustee) { super(combustee); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
