// Stand-in for Bukkit's Sound (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

/** Stand-in for Bukkit's Sound (an interface in recent versions): a vanilla sound event, found by key in Registry.SOUNDS. */
public interface Sound extends Keyed {
}
