package org.bukkit.entity;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's Player. */
public interface Player extends HumanEntity {
    String getDisplayName();

    boolean isOnline();

    void showEntity(Plugin plugin, Entity entity);

    void addCustomChatCompletions(java.util.Collection<String> completions);

    void removeCustomChatCompletions(java.util.Collection<String> completions);

    /** Sends a resource pack to add to the ones the game already holds. */
    void addResourcePack(java.util.UUID id, String url, byte[] hash, String prompt, boolean force);

    void removeResourcePack(java.util.UUID id);

    /** The address the game connected to (Paper). */
    java.net.InetSocketAddress getVirtualHost();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    java.util.Set<String> getListeningPluginChannels();

    void playSound(org.bukkit.Location location, String sound, org.bukkit.SoundCategory category, float volume, float pitch);

    void playSound(Entity entity, String sound, org.bukkit.SoundCategory category, float volume, float pitch);

    void stopSound(String sound);
}
