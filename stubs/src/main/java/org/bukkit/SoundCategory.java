// Stand-in for Bukkit's SoundCategory (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's SoundCategory: the volume slider a sound plays under. */
public enum SoundCategory {
    MASTER, MUSIC, BLOCKS, HOSTILE, PLAYERS
}
