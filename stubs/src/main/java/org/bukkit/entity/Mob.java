package org.bukkit.entity;

/** Stand-in for Bukkit's Mob. */
public interface Mob extends LivingEntity {

    LivingEntity getTarget();

    void setTarget(LivingEntity target);
}
