// Stand-in for Bukkit's ServicesManager (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin;

/** Stand-in for Bukkit's ServicesManager. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
