// Stand-in for Bukkit's HandlerList (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's HandlerList. The stand-in server keeps its listeners in its plugin manager; a list
 * here only marks an event class, and unregistering goes to the plugin manager.
 */
public class HandlerList {
    public static void unregisterAll(Listener listener) { standin.StandinServer.get().plugins().unregister(listener); }

    public static void unregisterAll(Plugin plugin) { standin.StandinServer.get().plugins().unregister(plugin); }

    public void unregister(Listener listener) { unregisterAll(listener); }
}
