// Stand-in for Bukkit's ExperienceOrb (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's ExperienceOrb. */
public interface ExperienceOrb extends Entity {
    int getExperience();

    void setExperience(int value);
}
