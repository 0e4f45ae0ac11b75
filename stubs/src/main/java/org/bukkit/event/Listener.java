// Stand-in for Bukkit's Listener (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event;

/** Stand-in for Bukkit's Listener marker. */
public interface Listener {}
