/*
 * Stand-in for Geyser's session (Geyser is another plug-in, not served here): one Bedrock player's connection.
 * The Java entities sent to the player are drawn here, each through ServerSpawnEntityEvent; what the game is shown
 * (spawns, metadata, packets) is printed as that player was sent it. The event loop is the server's ticks.
 */
package org.geysermc.geyser.session;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent;
import org.geysermc.geyser.entity.type.Entity;
import org.geysermc.geyser.session.cache.EntityCache;

import standin.PlayerBehaviour;
import standin.Things;

public class GeyserSession implements GeyserConnection {
    private final GeyserImpl geyser;
    private final Player player;
    private final EntityCache cache = new EntityCache();
    private long nextId = 1;

    public GeyserSession(GeyserImpl geyser, Player player) {
        this.geyser = geyser;
        this.player = player;
    }

    /** A number made from the name, as Xbox Live gives each player one. */
    @Override
    public String xuid() { return Long.toString(Math.abs((long) player.getName().hashCode()) + 2535400000000000L); }

    @Override
    public UUID javaUuid() { return player.getUniqueId(); }

    public EntityCache getEntityCache() { return cache; }

    public void executeInEventLoop(Runnable work) { work.run(); }

    public void scheduleInEventLoop(Runnable work, long delay, TimeUnit unit) {
        long ticks = Math.max(1, (unit.toMillis(delay) + 49) / 50);
        org.bukkit.Bukkit.getScheduler().runTaskLater(geyser.plugin(), work, ticks);
    }

    public void sendUpstreamPacket(BedrockPacket packet) { shown("bedrock packet " + packet); }

    /** The Java server sent the entity: drawn as the spawn event's handlers chose. */
    public synchronized void spawn(org.bukkit.entity.Entity sent) {
        if (sent == player || cache.getEntityByUuid(sent.getUniqueId()) != null) return;
        ServerSpawnEntityEvent event = new ServerSpawnEntityEvent(this, sent.getUniqueId());
        geyser.fire(event);
        Entity drawn = new Entity(this, nextId++, sent.getUniqueId(),
            event.definition() != null ? event.definition().identifier() : sent.getType().getKey().toString());
        drawn.setFlag(EntityFlag.INVISIBLE, sent instanceof LivingEntity living && living.isInvisible());
        event.preSpawn(drawn);
        cache.spawnEntity(drawn);
        shown("bedrock spawn " + drawn + " for " + sent);
    }

    /** The Java server told the game to forget the entity. */
    public synchronized void despawn(org.bukkit.entity.Entity sent) {
        Entity drawn = cache.getEntityByUuid(sent.getUniqueId());
        if (drawn != null) cache.removeEntity(drawn);
    }

    public Player player() { return player; }

    public void shown(String what) { ((PlayerBehaviour) Things.behaviour(player)).shown(what); }
}
