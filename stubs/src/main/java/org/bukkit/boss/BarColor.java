// Stand-in for Bukkit's BarColor (the real API is not served here): only the members RPEngine calls.
package org.bukkit.boss;

/** Stand-in for Bukkit's BarColor. */
public enum BarColor {
    WHITE, PURPLE
}
