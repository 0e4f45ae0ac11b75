// Stand-in for Bukkit's Player (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's Player. */
public interface Player extends HumanEntity, org.bukkit.OfflinePlayer {
    String getDisplayName();

    boolean isOnline();

    void showEntity(Plugin plugin, Entity entity);

    org.bukkit.profile.PlayerProfile getPlayerProfile();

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

    void stopSound(String sound, org.bukkit.SoundCategory category);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    void hideEntity(Plugin plugin, Entity entity);

    int getFoodLevel();

    void setFoodLevel(int level);

    float getSaturation();

    void setSaturation(float saturation);

    boolean isFlying();

    boolean isSneaking();

    boolean isSprinting();

    boolean performCommand(String command);

    Spigot spigot();

    /** Stand-in for Bukkit's Player.Spigot. */
    class Spigot {
        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {}

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {}
    }
}
