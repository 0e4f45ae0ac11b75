// Stand-in for Bukkit's Bukkit (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's static access to the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This replaces any server already set; Bukkit's own setServer throws once a server is set.
     */
    public static void setServer(Server running) { server = running; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static ServicesManager getServicesManager() { return server.getServicesManager(); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(String name) { return server.getPlayer(name); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static java.util.List<World> getWorlds() { return server.getWorlds(); }

    public static World getWorld(String name) { return server.getWorld(name); }

    public static World getWorld(UUID id) { return server.getWorld(id); }

    public static Entity getEntity(UUID id) { return server.getEntity(id); }

    public static Logger getLogger() { return server.getLogger(); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static java.util.List<Entity> selectEntities(CommandSender sender, String selector) { return server.selectEntities(sender, selector); }

    public static java.util.List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result) { return server.getRecipesFor(result); }

    public static org.bukkit.inventory.Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }

    public static java.util.Iterator<org.bukkit.inventory.Recipe> recipeIterator() { return server.recipeIterator(); }

    public static org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder,
                                                                 org.bukkit.event.inventory.InventoryType type, String title) {
        return server.createInventory(holder, type, title);
    }

    public static org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags) { return server.createBossBar(title, color, style, flags); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }
}
