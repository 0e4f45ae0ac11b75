package ai.resourcepack.engine.core;

import org.bukkit.NamespacedKey;

/** What the engine's parts ask of the plugin that runs them. */
public interface Host {

    /** The plugin's key for {@code name}, the same as {@code new NamespacedKey(plugin, name)}. */
    NamespacedKey key(String name);
}
