/*
 * Stand-in for Geyser-Spigot (another plug-in, not served here): present on the server by its name where a test or a
 * run adds it with StandinServer.add and enables it; Geyser starts on the first tick, once every plug-in is enabled.
 */
package org.geysermc.geyser.platform.spigot;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.GeyserImpl;

import standin.StandinServer;

public class GeyserSpigotPlugin extends JavaPlugin {
    private final GeyserImpl geyser = new GeyserImpl(this);

    public GeyserSpigotPlugin() {
        init(Bukkit.getServer(), new PluginDescriptionFile(new ByteArrayInputStream(
            "name: Geyser-Spigot\nmain: org.geysermc.geyser.platform.spigot.GeyserSpigotPlugin\n".getBytes(StandardCharsets.UTF_8))),
            new File(new File(StandinServer.get().folder(), "plugins"), "Geyser-Spigot"));
    }

    @Override
    public void onEnable() { Bukkit.getScheduler().runTask(this, geyser::start); }

    @Override
    public void onDisable() { geyser.stop(); }

    public GeyserImpl geyser() { return geyser; }
}
