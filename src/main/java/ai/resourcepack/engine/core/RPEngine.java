package ai.resourcepack.engine.core;

import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.config.ConfigMigrations;
import ai.resourcepack.engine.core.content.ContentLoader;
import ai.resourcepack.engine.core.pack.PlainPack;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: creates the engine's parts and joins them, loads the content packs and builds the pack at
 * start and on {@code /rp reload}, and stops the parts in reverse order.
 */
public final class RPEngine extends JavaPlugin implements Host {

    /** What the last load read, for each area to parse as it joins. */
    private LoadReport report = LoadReport.of(Map.of(), List.of(), List.of());

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            ConfigMigrations.run(getDataFolder().toPath().resolve("config.yml"), getLogger()::info);
        } catch (IOException | IllegalArgumentException e) {
            getLogger().log(Level.SEVERE, "config.yml could not be updated: " + e.getMessage(), e);
        }
        load();
    }

    @Override
    public void onDisable() {
    }

    /** Reads config.yml and every content pack, and hands the result to each part. */
    public void load() {
        reloadConfig();
        Path data = getDataFolder().toPath();
        report = ContentLoader.load(data.resolve("content"), data.resolve(PlainPack.UNPACKED), getLogger());
    }

    /** What the last load read. */
    public LoadReport report() {
        return report;
    }

    @Override
    public NamespacedKey key(String name) {
        return new NamespacedKey(this, name);
    }
}
