package ai.resourcepack.engine.core.bedrock;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.event.BedrockExportEvent;
import ai.resourcepack.engine.core.model.BoundModels;
import ai.resourcepack.engine.core.model.Rig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.EventBus;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent;
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent;

/**
 * The engine's Bedrock side. After each pack build the main bundle is exported for Bedrock
 * players as {@code rpengine-<bundle>.mcpack} and its Geyser mappings, into Geyser-Spigot's
 * {@code packs/} and {@code custom_mappings/} where it runs, else into {@code output/bedrock/},
 * and a {@link BedrockExportEvent} tells of it. Where Geyser-Spigot runs, mobs wearing a rig are
 * drawn for Bedrock players as the pack's custom entities.
 */
public final class Bedrock implements Listener, BoundModels.Watcher {

    private final JavaPlugin plugin;
    private final BedrockVersions versions;
    /** The last export, which every Bedrock player is sent. */
    private volatile BedrockContent.Result content = new BedrockContent.Result(null, List.of(), Map.of(), null);
    /** Null without Geyser. */
    private BedrockMobs mobs;

    public Bedrock(JavaPlugin plugin) {
        this.plugin = plugin;
        this.versions = new BedrockVersions(plugin.getDataFolder().toPath().resolve("bedrock-version.txt"));
        if (geyser() == null) {
            return;
        }
        try {
            // No Studio bakes are supplied yet.
            BedrockMobs joined = new BedrockMobs(plugin, xuid -> content, xuid -> Map.of());
            mobs = joined;
            EventBus events = GeyserApi.api().eventBus();
            events.subscribe(EventRegistrar.of(plugin), GeyserDefineEntitiesEvent.class, joined::define);
            events.subscribe(EventRegistrar.of(plugin), ServerSpawnEntityEvent.class, joined::onSpawn);
        } catch (Exception | LinkageError e) {
            plugin.getLogger().warning("Couldn't join Geyser, so Bedrock players see mobs without their models: " + e);
            stop();
        }
    }

    /**
     * Exports the bundle of {@code pack} (null when the build gave none): the items of {@code items},
     * each rig of {@code rigs} by its model id, and the icons from the pack.
     */
    public void export(String bundle, BuiltPack pack, Items items, Map<String, Rig> rigs) {
        Plugin geyser = geyser();
        Path packs = geyser != null ? geyser.getDataFolder().toPath().resolve("packs")
                : plugin.getDataFolder().toPath().resolve("output").resolve("bedrock");
        Path mappings = geyser != null ? geyser.getDataFolder().toPath().resolve("custom_mappings") : packs;
        Path built = plugin.getDataFolder().toPath().resolve("output").resolve(bundle + ".mcpack.build");
        try {
            Files.createDirectories(built.getParent());
            BedrockContent.Result result = BedrockContent.build(bundle, items, rigs,
                    pack == null ? null : pack.file(), versions, built);
            BedrockExport.Written written = BedrockExport.write(result, packs, mappings, bundle);
            content = result;
            plugin.getServer().getPluginManager().callEvent(new BedrockExportEvent(written.pack(), written.mappings(),
                    result.version(), written.packChanged(), written.mappingsChanged()));
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "The Bedrock pack could not be written: " + e, e);
        } finally {
            try {
                Files.deleteIfExists(built);
            } catch (IOException ignored) {
                // Written again by the next build.
            }
        }
    }

    /** A mob put on a model: drawn as its custom entity for the Bedrock players who hold it. */
    @Override
    public void worn(Entity host, String modelId, float scale) {
        if (mobs != null) {
            mobs.worn(host, modelId, scale);
        }
    }

    /** A mob took its model off: drawn as itself again. */
    @Override
    public void unworn(Entity host) {
        if (mobs != null) {
            mobs.unworn(host);
        }
    }

    @Override
    public void animation(Entity host, String clip, boolean ends) {
        if (mobs != null) {
            mobs.animation(host, clip, ends);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (mobs != null) {
            mobs.forget(event.getPlayer().getUniqueId());
        }
    }

    /** Leaves Geyser's events and stops drawing. */
    public void stop() {
        if (mobs == null) {
            return;
        }
        mobs.shutdown();
        mobs = null;
        try {
            GeyserApi.api().eventBus().unregisterAll(EventRegistrar.of(plugin));
        } catch (Exception | LinkageError ignored) {
            // Geyser is gone already.
        }
    }

    private Plugin geyser() {
        return plugin.getServer().getPluginManager().getPlugin("Geyser-Spigot");
    }
}
