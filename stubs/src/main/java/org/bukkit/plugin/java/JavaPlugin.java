// Stand-in for Bukkit's JavaPlugin (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Stand-in for Bukkit's JavaPlugin: data folder, config.yml, resources and commands from plugin.yml. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in's loader before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
    }

    /** Called by the stand-in's loader around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Unlike Bukkit, which finds the plugin by the class loader that loaded the class,
            // this stub matches on the first three package segments of each plugin's class name:
            // a.b.c.Main gives the prefix a.b.c., so any class under a.b.c counts as provided by
            // it.
            if (plugin instanceof JavaPlugin java && type.getName().startsWith(root(java.getClass().getName()))) return java;
        }
        throw new IllegalArgumentException(type + " is not provided by a plugin");
    }

    private static String root(String name) {
        String[] parts = name.split("\\.");
        return parts.length > 3 ? String.join(".", parts[0], parts[1], parts[2]) + "." : name;
    }

    @SuppressWarnings("unchecked")
    public static <T extends JavaPlugin> T getPlugin(Class<T> type) { return (T) getProvidingPlugin(type); }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Server getServer() { return server; }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (defaults) {
                YamlConfiguration fallback = new YamlConfiguration();
                fallback.loadFromString(new String(defaults.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
                config.setDefaults(fallback);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    @Override
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        // An existing file is kept without a word here, where Bukkit logs a warning that it was
        // not saved.
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("no resource " + name);
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PluginCommand getCommand(String name) { return standin.StandinServer.get().command(name); }

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public String toString() { return getName(); }
}
