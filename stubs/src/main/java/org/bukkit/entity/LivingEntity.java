package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;

/** Stand-in for Bukkit's LivingEntity. */
public interface LivingEntity extends Entity, Attributable {
    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    void damage(double amount, Entity source);

    Location getEyeLocation();

    Player getKiller();
}
