package org.bukkit.entity;

import org.bukkit.Location;

/** Stand-in for Bukkit's LivingEntity. */
public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    Location getEyeLocation();

    Player getKiller();
}
