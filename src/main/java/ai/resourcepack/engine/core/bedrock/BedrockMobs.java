package ai.resourcepack.engine.core.bedrock;

import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;
import org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes;
import org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;
import org.geysermc.geyser.session.GeyserSession;

/**
 * The server half of a mob model's Bedrock render: define a custom entity per
 * slot, stamp a spawning mob with its slot, and animate it.
 *
 * <p>The mob keeps running server-side as itself; a mob wears a model when an
 * engine-tagged item display rides it, and Bedrock viewers are shown the
 * custom entity in its place.
 */
final class BedrockMobs {

    /** One mob's worn model: which one, how big, and whatever is playing on it. */
    private static final class Worn {
        final String modelId;
        final float scale;
        /**
         * animation and ends are written on the server thread and read on a viewer's Geyser event
         * loop, so both are volatile.
         */
        volatile String animation;
        volatile boolean ends;

        Worn(String modelId, float scale) {
            this.modelId = modelId;
            this.scale = scale;
        }
    }

    private final JavaPlugin plugin;
    private final Function<String, BedrockContent.Result> contentOf;
    /** The studio slot index by XUID. */
    private final Function<String, Map<String, Integer>> studioSlotsOf;
    private final NamespacedKey boundKey;
    private final NamespacedKey modelKey;
    private final NamespacedKey scaleKey;

    /** Host mob -> its model. */
    private final Map<UUID, Worn> worn = new ConcurrentHashMap<>();
    /**
     * Bedrock viewer -> (mob -> Geyser runtime id). Written on the spawn
     * callback, read on the reveal tick.
     */
    private final Map<UUID, Map<UUID, Long>> drawn = new ConcurrentHashMap<>();

    /**
     * Bedrock viewer -> the drawn mobs whose model comes from a studio bake,
     * recorded at draw time so animations use that pack's ids.
     */
    private final Map<UUID, Set<UUID>> studioDrawn = new ConcurrentHashMap<>();

    private final CustomEntityDefinition[] definitions;
    /** Index 1..200, its own namespace: see {@link StudioMobNames#mobIdentifier}. */
    private final CustomEntityDefinition[] studioDefinitions;
    private Tasks.Handle tick;

    BedrockMobs(JavaPlugin plugin, Function<String, BedrockContent.Result> contentOf,
            Function<String, Map<String, Integer>> studioSlotsOf) {
        this.plugin = plugin;
        this.contentOf = contentOf;
        this.studioSlotsOf = studioSlotsOf;
        // Slots start at 1, so index 0 stays empty.
        this.definitions = new CustomEntityDefinition[201];
        this.studioDefinitions = new CustomEntityDefinition[201];
        this.boundKey = new NamespacedKey(plugin, "rig-bound");
        this.modelKey = new NamespacedKey(plugin, "model-id");
        this.scaleKey = new NamespacedKey(plugin, "rig-scale");
        // Reveal the drawn mobs every tick.
        this.tick = Tasks.globalTimer(plugin, this::reveal, 1L, 1L);
    }

    void shutdown() {
        if (tick != null) {
            tick.cancel();
            tick = null;
        }
    }

    /** Register both mob slot pools; returns how many registered. */
    int define(GeyserDefineEntitiesEvent event) {
        int count = 0;
        // A slot that fails to register is logged and skipped. Its entry stays null, and onSpawn
        // falls through to the studio pool or the vanilla entity, so the count can be below 400.
        for (int slot = 1; slot <= BedrockContent.SLOTS; slot++) {
            try {
                CustomEntityDefinition definition =
                        CustomEntityDefinition.of(BedrockContent.mobIdentifier(slot));
                event.register(definition);
                definitions[slot] = definition;
                count++;
            } catch (Exception | LinkageError e) {
                plugin.getLogger().warning("Couldn't register Bedrock mob slot " + slot + ": " + e);
            }
        }
        // The studio pool, under its own identifier namespace.
        for (int slot = 1; slot <= StudioMobNames.POOL; slot++) {
            try {
                CustomEntityDefinition definition =
                        CustomEntityDefinition.of(StudioMobNames.mobIdentifier(slot));
                event.register(definition);
                studioDefinitions[slot] = definition;
                count++;
            } catch (Exception | LinkageError e) {
                plugin.getLogger().warning("Couldn't register Bedrock Studio mob slot " + slot + ": " + e);
            }
        }
        return count;
    }

    /**
     * Record {@code host} as wearing a model and redraw it for the Bedrock
     * viewers that hold it but don't draw it yet. A non-positive scale means 1.
     */
    void worn(Entity host, String modelId, float scale) {
        if (host == null || modelId == null) {
            return;
        }
        // A scale of 0, -2 or NaN is stored as 1, since scale > 0f is false for each.
        worn.put(host.getUniqueId(), new Worn(modelId, scale > 0f ? scale : 1f));
        // false: redraw only for viewers who hold the host but don't draw it yet.
        redrawForViewers(host, false);
    }

    void unworn(Entity host) {
        if (host == null) {
            return;
        }
        // Nothing was worn, so nothing was drawn and there is nothing to redraw.
        if (worn.remove(host.getUniqueId()) == null) {
            return;
        }
        // true: only viewers who draw the host. Their stale draw is dropped, so the respawn shows
        // the vanilla entity.
        redrawForViewers(host, true);
    }

    /** Play an animation on a mob's model for every viewer drawing it. */
    void animation(Entity host, String animation, boolean ends) {
        if (host == null) {
            return;
        }
        Worn known = worn.get(host.getUniqueId());
        if (known == null) {
            // Not adopted yet: adopt it and redraw, so the animation plays
            // when the model is drawn.
            known = adopt(host);
            // No tagged rider carries a model, so there is nothing to animate.
            if (known == null) {
                return;
            }
            known.animation = animation;
            known.ends = ends;
            redrawForViewers(host, false);
            return;
        }
        final Worn w = known;
        w.animation = animation;
        w.ends = ends;
        drawn.forEach((viewer, hosts) -> {
            Long geyserId = hosts.get(host.getUniqueId());
            // A session is looked up only for viewers that draw this host.
            GeyserSession session = geyserId == null ? null : sessionOf(viewer);
            // The animation ids must come from the same pack the draw used.
            boolean studio = studioDrawn.getOrDefault(viewer, java.util.Set.of())
                    .contains(host.getUniqueId());
            if (session != null) {
                // Packets go out on the viewer's own event loop.
                session.executeInEventLoop(() -> animate(session, geyserId, w, studio));
            }
        });
    }

    /** A viewer left this backend: forget their draws. */
    void forget(UUID viewer) {
        // Both maps are cleared together so studioDrawn never names a viewer absent from drawn.
        drawn.remove(viewer);
        studioDrawn.remove(viewer);
    }

    /**
     * Adopt the engine-marked mobs near a viewer and redraw the newly adopted
     * ones for every Bedrock viewer holding them.
     */
    void scan(Player viewer, double range) {
        for (var nearby : viewer.getWorld().getNearbyEntities(
                viewer.getLocation(), range, range, range,
                e -> e instanceof ItemDisplay)) {
            PersistentDataContainer pdc = nearby.getPersistentDataContainer();
            if (!pdc.has(boundKey, PersistentDataType.STRING)) {
                continue;
            }
            Entity host = nearby.getVehicle();
            // Adopted hosts are skipped, so repeated scans don't redraw the same mob.
            if (host == null || worn.containsKey(host.getUniqueId())) {
                continue;
            }
            if (adopt(host) != null) {
                redrawForViewers(host, false);
            }
        }
    }

    /**
     * Read the tagged rider riding {@code host} back into a {@link Worn}, from
     * its PDC alone. A rider without a model tag is skipped; a missing or
     * non-positive scale means native size. Returns null when no rider carries
     * a model.
     */
    private Worn adopt(Entity host) {
        for (Entity rider : host.getPassengers()) {
            if (!(rider instanceof ItemDisplay)) {
                continue;
            }
            PersistentDataContainer pdc = rider.getPersistentDataContainer();
            if (!pdc.has(boundKey, PersistentDataType.STRING)) {
                continue;
            }
            String modelId = pdc.get(modelKey, PersistentDataType.STRING);
            if (modelId == null) {
                continue;
            }
            Float sc = pdc.get(scaleKey, PersistentDataType.FLOAT);
            Worn w = new Worn(modelId, sc != null && !(sc <= 0f) ? sc : 1f);
            // The first reader wins the insert; every caller answers with the
            // stored copy.
            Worn raced = worn.putIfAbsent(host.getUniqueId(), w);
            return raced != null ? raced : w;
        }
        return null;
    }

    /** Draw the mob for this Bedrock player, if it wears a model we hold a slot for. */
    void onSpawn(ServerSpawnEntityEvent event) {
        // Only hosts in worn get a custom entity. Every other spawn is left untouched.
        Worn w = worn.get(event.uuid());
        if (w == null) {
            return;
        }
        GeyserConnection connection = event.connection();
        // Without an XUID no pack content is looked up, and no slot is found.
        BedrockContent.Result content = connection.xuid() == null
                ? null : contentOf.apply(connection.xuid());
        Integer slot = content == null ? null : content.modelSlots().get(w.modelId);
        // A slot outside 1..200 counts as missing.
        CustomEntityDefinition definition = slot != null && slot >= 1 && slot < definitions.length
                ? definitions[slot] : null;
        boolean studio = false;
        if (definition == null) {
            // Fall back to the studio pool, which draws the pack's own model so
            // the animation ids match.
            Map<String, Integer> studioSlots =
                    connection.xuid() == null ? null : studioSlotsOf.apply(connection.xuid());
            Integer studioSlot = studioSlots == null ? null : studioSlots.get(w.modelId);
            if (studioSlot != null && studioSlot >= 1 && studioSlot < studioDefinitions.length) {
                definition = studioDefinitions[studioSlot];
                studio = definition != null;
            }
        }
        if (definition == null) {
            return; // no slot for this model: the vanilla entity draws
        }
        // Scheduling on the event loop needs a GeyserSession, not just a connection.
        if (!(connection instanceof GeyserSession session)) {
            return;
        }
        UUID viewer = connection.javaUuid();
        UUID host = event.uuid();
        // Effectively final copy for the spawn callback.
        boolean fromStudio = studio;
        try {
            event.definition(definition);
            // The Geyser runtime id exists only once the entity is built, so recording and
            // revealing happen in this callback.
            event.preSpawnConsumer(entity -> {
                try {
                    entity.override(GeyserEntityDataTypes.SCALE, w.scale);
                } catch (Exception | LinkageError e) {
                    plugin.getLogger().fine("Couldn't size Bedrock mob: " + e);
                }
                long geyserId = entity.geyserId();
                drawn.computeIfAbsent(viewer, k -> new ConcurrentHashMap<>()).put(host, geyserId);
                // Kept in step with drawn on every draw, so animations pick
                // the right pack's ids.
                Set<UUID> fromPack = studioDrawn.computeIfAbsent(viewer,
                        k -> ConcurrentHashMap.newKeySet());
                if (fromStudio) {
                    fromPack.add(host);
                } else {
                    fromPack.remove(host);
                }
                // Reveal and animate just after the entity has spawned client
                // side; the clip has no meaning on an entity the player does
                // not know exists.
                session.scheduleInEventLoop(() -> {
                    show(session, geyserId);
                    animate(session, geyserId, w, fromStudio);
                }, 100, TimeUnit.MILLISECONDS);
            });
        } catch (Exception | LinkageError e) {
            plugin.getLogger().warning("Couldn't draw a mob's model for Bedrock: " + e);
        }
    }

    /**
     * Keep the drawn mobs visible: clears the invisible flag on each, drops
     * entries whose entity left the viewer's cache, and forgets viewers without
     * a session.
     */
    private void reveal() {
        drawn.forEach((viewer, hosts) -> {
            // An empty map is left in place and skipped. forget removes it.
            if (hosts.isEmpty()) {
                return;
            }
            GeyserSession session = sessionOf(viewer);
            if (session == null) {
                drawn.remove(viewer);
                return;
            }
            session.executeInEventLoop(() ->
                    hosts.entrySet().removeIf(e -> !show(session, e.getValue())));
        });
    }

    /**
     * Clear the INVISIBLE flag on the viewer's copy of the entity. Returns
     * false once the entity is gone from the viewer's cache.
     */
    private boolean show(GeyserSession session, long geyserId) {
        try {
            var entity = session.getEntityCache().getEntityByGeyserId(geyserId);
            if (entity == null) {
                return false;
            }
            // Metadata is resent only when the flag is set, not for every mob on every tick.
            if (entity.getFlag(EntityFlag.INVISIBLE)) {
                entity.setFlag(EntityFlag.INVISIBLE, false);
                entity.updateBedrockMetadata();
            }
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private void animate(GeyserSession session, long geyserId, Worn w, boolean studio) {
        String key = BedrockContent.modelKey(w.modelId);
        // Read once so the choice between rest and clip and the clip id use the same value.
        String animation = w.animation;
        try {
            AnimateEntityPacket packet = new AnimateEntityPacket();
            if (studio) {
                // Studio models use the pack's own animation ids.
                packet.setAnimation(animation == null
                        ? StudioMobNames.restAnimation(w.modelId)
                        : StudioMobNames.animationId(w.modelId, animation));
            } else {
                packet.setAnimation(animation == null
                        ? BedrockContent.restAnimation(key)
                        : BedrockGeometry.animationId(key, animation));
            }
            packet.setController("__runtime_controller");
            packet.setNextState("default");
            // The rest pose and clips that end stop when finished; other clips
            // run until replaced.
            packet.setStopExpression(animation == null || w.ends
                    ? "query.any_animation_finished" : "0");
            packet.setStopExpressionVersion(16777216);
            packet.setBlendOutTime(0f);
            packet.getRuntimeEntityIds().add(geyserId);
            session.sendUpstreamPacket(packet);
        } catch (Exception | LinkageError e) {
            plugin.getLogger().fine("Couldn't animate a Bedrock mob: " + e);
        }
    }

    /**
     * Hide and re-show the host: with {@code onlyDrawn}, for the viewers who
     * draw it; otherwise for the Bedrock viewers who hold it but don't draw it yet.
     */
    private void redrawForViewers(Entity host, boolean onlyDrawn) {
        for (Player viewer : host.getWorld().getPlayers()) {
            // Viewers with no draws default to an empty map.
            boolean ours = drawn.getOrDefault(viewer.getUniqueId(), Map.of())
                    .containsKey(host.getUniqueId());
            if (onlyDrawn && !ours) {
                continue;
            }
            if (!onlyDrawn && ours) {
                // Already drawn for this viewer.
                continue;
            }
            GeyserSession session = sessionOf(viewer.getUniqueId());
            // Java players have no Geyser session and are skipped.
            if (session == null) {
                continue;
            }
            // Without onlyDrawn, only viewers whose Geyser cache holds the host are redrawn.
            if (onlyDrawn || holds(session, host.getUniqueId())) {
                if (onlyDrawn) {
                    // Drop the stale draw now, so the next spawn for this
                    // host is ordinary.
                    drawn.get(viewer.getUniqueId()).remove(host.getUniqueId());
                }
                redraw(viewer, host);
            }
        }
    }

    private static boolean holds(GeyserSession session, UUID uuid) {
        try {
            return session.getEntityCache().getEntityByUuid(uuid) != null;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    private void redraw(Player viewer, Entity host) {
        // Hide now and show again two ticks later, both on the viewer's
        // scheduler, so the client respawns the entity.
        Tasks.on(plugin, viewer, () -> {
            // The viewer can leave or the host die before either step runs, so both are checked
            // each time.
            if (viewer.isOnline() && host.isValid()) {
                viewer.hideEntity(plugin, host);
                Tasks.onLater(plugin, viewer, () -> {
                    if (viewer.isOnline() && host.isValid()) {
                        viewer.showEntity(plugin, host);
                    }
                }, 2L);
            }
        });
    }

    private static GeyserSession sessionOf(UUID playerId) {
        try {
            GeyserConnection connection = GeyserApi.api()
                    .connectionByUuid(playerId);
            // A Java player's connection is not a GeyserSession, so this gives null.
            return connection instanceof GeyserSession s ? s : null;
        } catch (Exception | LinkageError e) {
            return null; // Geyser absent on a Java-only server
        }
    }
}
