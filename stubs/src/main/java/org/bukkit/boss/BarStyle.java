// Stand-in for Bukkit's BarStyle (the real API is not served here): only the members RPEngine calls.
package org.bukkit.boss;

/** Stand-in for Bukkit's BarStyle. */
public enum BarStyle {
    SOLID
}
