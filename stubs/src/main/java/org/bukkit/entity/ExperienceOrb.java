package org.bukkit.entity;

/** Stand-in for Bukkit's ExperienceOrb. */
public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}
