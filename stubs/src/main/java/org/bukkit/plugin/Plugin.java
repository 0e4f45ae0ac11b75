// Stand-in for Bukkit's Plugin (the real API is not served here): only the members RPEngine calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in for Bukkit's Plugin interface. */
public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    FileConfiguration getConfig();

    void saveDefaultConfig();

    void reloadConfig();

    void saveConfig();

    InputStream getResource(String name);

    void saveResource(String name, boolean replace);

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
