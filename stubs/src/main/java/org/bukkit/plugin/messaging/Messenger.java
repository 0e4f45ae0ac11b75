// Stand-in for Bukkit's Messenger (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's plugin-messaging Messenger. */
public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);

    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
