package org.bukkit.entity;

/** Stand-in for Bukkit's Projectile. */
public interface Projectile extends Entity {
    Object getShooter();
}
