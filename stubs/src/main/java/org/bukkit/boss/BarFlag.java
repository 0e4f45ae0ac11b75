// Stand-in for Bukkit's BarFlag (the real API is not served here): only the members RPEngine calls.
package org.bukkit.boss;

/** Stand-in for Bukkit's BarFlag. */
public enum BarFlag {
    DARKEN_SKY, CREATE_FOG, PLAY_BOSS_MUSIC
}
