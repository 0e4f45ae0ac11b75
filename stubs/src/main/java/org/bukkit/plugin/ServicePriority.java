// Stand-in for Bukkit's ServicePriority (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin;

/** Stand-in for Bukkit's ServicePriority. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
