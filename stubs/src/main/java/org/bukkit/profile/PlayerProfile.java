package org.bukkit.profile;

/** Stand-in for Bukkit's PlayerProfile. */
public interface PlayerProfile {
    PlayerTextures getTextures();
}
