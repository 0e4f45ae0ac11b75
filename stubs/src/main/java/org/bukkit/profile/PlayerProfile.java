// Stand-in for Bukkit's PlayerProfile (the real API is not served here): only the members RPEngine calls.
package org.bukkit.profile;

/** Stand-in for Bukkit's PlayerProfile. */
public interface PlayerProfile {
    PlayerTextures getTextures();
}
