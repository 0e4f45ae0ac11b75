// Stand-in for Bukkit's Mob (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Mob. */
public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
