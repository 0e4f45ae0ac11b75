// Stand-in for Bukkit's EventPriority (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event;

/** Stand-in for Bukkit's EventPriority, called in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
