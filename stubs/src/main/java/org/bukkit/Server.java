// Stand-in for Bukkit's Server (the real API is not served here): only the members RPEngine calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's Server interface. */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID id);

    Entity getEntity(UUID id);

    Logger getLogger();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String line);

    List<Entity> selectEntities(CommandSender sender, String selector);

    boolean isPrimaryThread();

    /** The port the game listens on. */
    int getPort();

    java.util.List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result);

    org.bukkit.inventory.Recipe getRecipe(NamespacedKey key);

    java.util.Iterator<org.bukkit.inventory.Recipe> recipeIterator();

    org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder,
                                                   org.bukkit.event.inventory.InventoryType type, String title);

    org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags);

    String getName();

    String getVersion();

    String getBukkitVersion();
}
