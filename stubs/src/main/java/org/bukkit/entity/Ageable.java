// Stand-in for Bukkit's Ageable (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

/** Stand-in for Bukkit's Ageable. */
public interface Ageable extends Mob {
    void setAdult();
}
