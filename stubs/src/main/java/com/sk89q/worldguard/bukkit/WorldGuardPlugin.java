/*
 * Stand-in for WorldGuard's plug-in (another plug-in, not served here): present on the server by its name, where a
 * test or a run adds it with StandinServer.add.
 */
package com.sk89q.worldguard.bukkit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
    public WorldGuardPlugin() {
        init(Bukkit.getServer(), new PluginDescriptionFile(new ByteArrayInputStream(
            "name: WorldGuard\nmain: com.sk89q.worldguard.bukkit.WorldGuardPlugin\n".getBytes(StandardCharsets.UTF_8))),
            new File("plugins", "WorldGuard"));
    }
}
