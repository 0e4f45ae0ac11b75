/*
 * Stand-in for Geyser itself (another plug-in, not served here): its event bus, and a session for each Bedrock
 * player that connects through it. Made by the Geyser-Spigot stand-in, which fires the start-up events.
 */
package org.geysermc.geyser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.event.EventBus;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.session.GeyserSession;

public final class GeyserImpl implements GeyserApi, EventBus {
    private record Subscription(EventRegistrar owner, Class<?> type, Consumer<Object> handler) {}

    private static GeyserImpl instance;

    private final Plugin plugin;
    private final Map<UUID, GeyserSession> sessions = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /** The custom entities defined at start, by identifier. */
    public final List<String> defined = new ArrayList<>();

    public GeyserImpl(Plugin plugin) {
        this.plugin = plugin;
        instance = this;
    }

    /** The running Geyser, or null when none is on the server. */
    public static GeyserImpl getInstance() { return instance; }

    public Plugin plugin() { return plugin; }

    @Override
    public GeyserConnection connectionByUuid(UUID uuid) { return sessions.get(uuid); }

    @Override
    public EventBus eventBus() { return this; }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void subscribe(EventRegistrar owner, Class<T> type, Consumer<T> handler) {
        subscriptions.add(new Subscription(owner, type, (Consumer<Object>) handler));
    }

    @Override
    public void unregisterAll(EventRegistrar owner) { subscriptions.removeIf(s -> s.owner.equals(owner)); }

    public void fire(Object event) {
        for (Subscription s : subscriptions) if (s.type.isInstance(event)) s.handler.accept(event);
    }

    /** Geyser's start: the custom entities are defined. */
    public void start() {
        fire((GeyserDefineEntitiesEvent) (CustomEntityDefinition definition) -> defined.add(definition.identifier()));
        plugin.getLogger().info(defined.size() + " custom entities defined.");
    }

    /** Geyser's end: gone from the server. */
    public void stop() {
        if (instance == this) instance = null;
    }

    /** A Bedrock player connected through Geyser, as {@code player}: the game is sent the entities of the world. */
    public GeyserSession connect(Player player) {
        GeyserSession session = new GeyserSession(this, player);
        sessions.put(player.getUniqueId(), session);
        for (Entity entity : player.getWorld().getEntities()) session.spawn(entity);
        return session;
    }

    /** The server sent a new entity, or sent one again or hid it ({@code shown} false) from one player. */
    public static void sent(Player viewer, Entity entity, boolean shown) {
        GeyserSession session = instance == null ? null : instance.sessions.get(viewer.getUniqueId());
        if (session == null) return;
        if (shown) session.spawn(entity);
        else session.despawn(entity);
    }

    /** An entity joined the world: sent to the Bedrock players in it. */
    public static void spawned(Entity entity) {
        if (instance == null) return;
        for (GeyserSession session : instance.sessions.values()) {
            if (session.player().getWorld() == entity.getWorld()) session.spawn(entity);
        }
    }
}
