// Stand-in for Bukkit's EntityShootBowEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's EntityShootBowEvent. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private Entity projectile;

    public EntityShootBowEvent(LivingEntity shooter, Entity projectile) {
        super(shooter);
        this.projectile = projectile;
    }

    public Entity getProjectile() { return projectile; }

    public void setProjectile(Entity projectile) { this.projectile = projectile; }

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
