// Stand-in for Bukkit's EntitiesUnloadEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's EntitiesUnloadEvent. */
public class EntitiesUnloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Entity> entities;

    public EntitiesUnloadEvent(List<Entity> entities) { this.entities = entities; }

    public List<Entity> getEntities() { return entities; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
