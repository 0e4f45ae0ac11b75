package org.bukkit.plugin;

/** Stand-in for Bukkit's ServicesManager. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
