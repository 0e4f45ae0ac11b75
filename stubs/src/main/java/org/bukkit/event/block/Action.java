// Stand-in for Bukkit's Action (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.block;

/** Stand-in for Bukkit's Action. */
public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
