package org.bukkit.entity;

import org.bukkit.GameMode;

/** Stand-in for Bukkit's HumanEntity. */
public interface HumanEntity extends LivingEntity {
    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
