// Stand-in for Bukkit's Projectile (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Projectile. */
public interface Projectile extends Entity {
    Object getShooter();
}
