package org.bukkit.entity;

/** Stand-in for Bukkit's Ageable. */
public interface Ageable extends Mob {
    void setAdult();
}
