// Stand-in for Bukkit's AbstractArrow (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's AbstractArrow. */
public interface AbstractArrow extends Projectile {
    void setPickupStatus(PickupStatus status);

    /** Stand-in for Bukkit's AbstractArrow.PickupStatus. */
    enum PickupStatus { DISALLOWED }
}
