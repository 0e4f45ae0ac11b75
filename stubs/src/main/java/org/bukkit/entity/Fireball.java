// Stand-in for Bukkit's Fireball (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.util.Vector;

/** Stand-in for Bukkit's Fireball. */
public interface Fireball extends Projectile {
    void setDirection(Vector direction);

    void setIsIncendiary(boolean incendiary);

    void setYield(float yield);
}
