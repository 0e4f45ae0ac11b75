/* Stand-in for the server's plugin messaging: registered channels and their listeners. */
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class Messengers implements Messenger {
    private final Set<String> outgoing = new CopyOnWriteArraySet<>();
    private final Map<String, Set<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArraySet<>()).add(listener);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.remove(channel); }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Set<PluginMessageListener> set = incoming.get(channel);
        if (set != null) set.remove(listener);
    }

    public boolean outgoing(String channel) { return outgoing.contains(channel); }

    /** A message a plugin sent to the proxy through a player's connection. */
    public record Sent(Player player, String channel, byte[] message) {}

    /** Every message sent on a registered outgoing channel, in order. */
    public final java.util.List<Sent> sent = new java.util.concurrent.CopyOnWriteArrayList<>();

    void deliver(Player player, String channel, byte[] message) {
        if (!outgoing.contains(channel)) throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing messages");
        sent.add(new Sent(player, channel, message));
    }

    /** A message arriving from the proxy through a player's connection. */
    public void receive(String channel, Player player, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, Set.of())) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }
}
