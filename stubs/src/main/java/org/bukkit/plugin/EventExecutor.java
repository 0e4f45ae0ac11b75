// Stand-in for Bukkit's EventExecutor (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's EventExecutor: runs one registered listener for an event. */
public interface EventExecutor {
    void execute(Listener listener, Event event);
}
