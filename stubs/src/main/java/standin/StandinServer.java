/*
 * Stand-in for a Minecraft server (Paper/Bukkit is not served here): one world, players that join and quit,
 * a tick scheduler, a plugin manager, the command map from plugin.yml, a services manager and the game port, a
 * listener on loopback (port from -Dstandin.port, else a free one). It loads a plugin from the plugin.yml on the
 * class path, as the real server loads one from its jar.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinServer implements Server {
    private static StandinServer current;

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final Plugins plugins = new Plugins();
    private final Scheduler scheduler = new Scheduler();
    private final Services services = new Services();
    private final Messengers messengers = new Messengers();
    private final ConsoleSender console = new ConsoleSender();
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    /** The operators' names: kept by the server, so an operator who rejoins is one still. */
    final java.util.Set<String> ops = new java.util.HashSet<>();
    private final Thread mainThread = Thread.currentThread();
    /** The game port; a field of Minecraft's type, where the server keeps it. */
    private final net.minecraft.server.network.ServerConnectionListener connection =
        new net.minecraft.server.network.ServerConnectionListener(Integer.getInteger("standin.port", 0));

    /** A new server in {@code folder} (its plugins/ and world/ go there), printing to {@code out}. */
    public StandinServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        current = this;
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler handler = new ConsoleHandler() {
            @Override
            public synchronized void publish(LogRecord record) {
                if (isLoggable(record)) {
                    StandinServer.this.out.print(getFormatter().format(record));
                    StandinServer.this.out.flush();
                }
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += trace;
                }
                return text;
            }
        });
        root.addHandler(handler);
        worlds.add(Things.make(new WorldBehaviour("world", new File(folder, "world")), World.class));
    }

    public static StandinServer get() { return current; }

    public File folder() { return folder; }

    public Plugins plugins() { return plugins; }

    public Scheduler scheduler() { return scheduler; }

    public Services services() { return services; }

    public Messengers messengers() { return messengers; }

    public ConsoleSender console() { return console; }

    /** Prints what {@code who} was sent; colour codes show as &amp;. */
    public synchronized void print(String who, String message) {
        out.println("[" + who + "] " + message.replace('\u00A7', '&'));
        out.flush();
    }

    // ---- plugins ----

    /** Loads the plugin described by the plugin.yml on the class path, as the server loads a jar. */
    public JavaPlugin load() {
        try (InputStream yml = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(yml);
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
            for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(e.getKey(), plugin);
                Object aliases = e.getValue() == null ? null : e.getValue().get("aliases");
                List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : aliases == null ? List.of() : List.of(String.valueOf(aliases));
                command.setAliases(names);
                commands.put(e.getKey().toLowerCase(Locale.ROOT), command);
                for (String alias : names) commands.put(alias.toLowerCase(Locale.ROOT), command);
            }
            readPermissionDefaults(yml == null ? null : StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml"));
            plugins.add(plugin);
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plugin from plugin.yml", e);
        }
    }

    /** Adds another plugin by name only (a plugin RPEngine looks for, such as WorldGuard's stand-in). */
    public void add(Plugin plugin) { plugins.add(plugin); }

    private void readPermissionDefaults(InputStream in) throws java.io.IOException {
        if (in == null) return;
        try (in) {
            Object yml = new org.yaml.snakeyaml.Yaml().load(in);
            if (yml instanceof Map<?, ?> map && map.get("permissions") instanceof Map<?, ?> perms) {
                perms.forEach((node, body) -> {
                    if (body instanceof Map<?, ?> b && b.containsKey("default")) permissionDefaults.put(String.valueOf(node), b.get("default"));
                });
            }
        }
    }

    /** A permission nobody set: plugin.yml's default for it, else operators only. */
    boolean permissionDefault(String node, boolean op) {
        Object def = permissionDefaults.get(node);
        if (def == null) return op;
        String text = String.valueOf(def).toLowerCase(Locale.ROOT);
        return switch (text) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    /** Enables a loaded plugin; an error while enabling disables it again, as the server does. */
    public boolean enable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
            return true;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugins.disablePlugin(plugin);
            return false;
        }
    }

    /** Disables every plugin, stops the scheduler and closes the game port. */
    public void stop() {
        for (Plugin plugin : plugins.getPlugins()) plugins.disablePlugin(plugin);
        scheduler.shutdown();
        connection.stop();
    }

    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    // ---- players ----

    /**
     * A player connects through 127.0.0.1 on the game port: made, placed at the world's spawn, logged in
     * (PlayerLoginEvent), announced by PlayerJoinEvent.
     */
    public Player join(String name) {
        Player existing = getPlayerExact(name);
        if (existing != null) return existing;
        PlayerBehaviour behaviour = new PlayerBehaviour(name, new Location(worlds.get(0), 0.5, 64, 0.5));
        Player player = Things.make(behaviour, Player.class);
        behaviour.thing().value("VirtualHost", java.net.InetSocketAddress.createUnresolved("127.0.0.1", getPort()));
        plugins.callEvent(new PlayerLoginEvent(player, "127.0.0.1:" + getPort()));
        synchronized (players) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        WorldBehaviour.of(worlds.get(0)).add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        plugins.callEvent(event);
        if (event.getJoinMessage() != null) print("console", event.getJoinMessage());
        return player;
    }

    /** A player disconnects: PlayerQuitEvent, then the player leaves the world. */
    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) return;
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        plugins.callEvent(event);
        if (event.getQuitMessage() != null) print("console", event.getQuitMessage());
        synchronized (players) {
            players.remove(name.toLowerCase(Locale.ROOT));
        }
        WorldBehaviour.of(player.getWorld()).entities.remove(player);
        ((PlayerBehaviour) Things.behaviour(player)).offline();
    }

    /** A player chats: AsyncPlayerChatEvent, then the line goes to its recipients unless cancelled. */
    public void chat(Player player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, text, new java.util.LinkedHashSet<>(getOnlinePlayers()));
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
        print("console", line);
    }

    /** The completions the command's tab completer offers for a partly typed line. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        if (command == null) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ---- Server ----

    @Override
    public Plugins getPluginManager() { return plugins; }

    @Override
    public Scheduler getScheduler() { return scheduler; }

    @Override
    public Services getServicesManager() { return services; }

    @Override
    public Messengers getMessenger() { return messengers; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** The online player with that id, else one the stand-in knows nothing of: offline, no operator. */
    @Override
    public org.bukkit.OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        return new org.bukkit.OfflinePlayer() {
            public String getName() { return null; }
            public UUID getUniqueId() { return id; }
            public boolean isOnline() { return false; }
            public boolean isOp() { return false; }
            public Player getPlayer() { return null; }
        };
    }

    @Override
    public List<World> getWorlds() { return List.copyOf(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public ConsoleSender getConsoleSender() { return console; }

    /** A player types a command (without its slash): PlayerCommandPreprocessEvent, then the command unless cancelled. */
    public boolean playerCommand(Player player, String line) {
        org.bukkit.event.player.PlayerCommandPreprocessEvent event = new org.bukkit.event.player.PlayerCommandPreprocessEvent(player, "/" + line);
        plugins.callEvent(event);
        return !event.isCancelled() && dispatchCommand(player, event.getMessage().substring(1));
    }

    /** Runs a command line (without its slash) as the sender, as the server's command map does. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null && words.length > 3 && words[0].equals("dialog") && words[1].equals("show")
            && getPlayerExact(words[2]) != null) {
            // The game's own /dialog show <player> <dialog>: the player is shown the dialog, printed as given.
            ((PlayerBehaviour) Things.behaviour(getPlayerExact(words[2]))).shown("dialog " + line.trim().split(" +", 4)[3]);
            return true;
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The plain selectors: @a every player, @p the nearest player, @s the sender, @e every entity. */
    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        List<Entity> all = new ArrayList<>(getOnlinePlayers());
        Location from = sender instanceof Entity self ? self.getLocation() : worlds.get(0).getSpawnLocation();
        return switch (selector) {
            case "@a" -> all;
            case "@p" -> all.stream().min(java.util.Comparator.comparingDouble(p -> p.getLocation().distanceSquared(from))).map(List::of).orElse(List.of());
            case "@s" -> sender instanceof Entity self ? List.of(self) : List.of();
            case "@e" -> worlds.stream().flatMap(w -> w.getEntities().stream()).toList();
            default -> throw new IllegalArgumentException("Could not parse selector: " + selector);
        };
    }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public int getPort() { return connection.port(); }

    /** The game server under the Bukkit one (CraftServer's getServer); here they are one, holding the game port. */
    public StandinServer getServer() { return this; }

    /** The recipe book holds a few of the game's own cooking recipes; no plug-in added any. */
    @Override
    public List<org.bukkit.inventory.Recipe> getRecipesFor(org.bukkit.inventory.ItemStack result) { return Recipes.giving(result); }

    @Override
    public org.bukkit.inventory.Recipe getRecipe(org.bukkit.NamespacedKey key) { return Recipes.get(key); }

    @Override
    public java.util.Iterator<org.bukkit.inventory.Recipe> recipeIterator() { return Recipes.VANILLA.iterator(); }

    @Override
    public org.bukkit.inventory.Inventory createInventory(org.bukkit.inventory.InventoryHolder holder,
                                                          org.bukkit.event.inventory.InventoryType type, String title) {
        return InventoryBehaviour.make(holder, type, title);
    }

    @Override
    public org.bukkit.boss.BossBar createBossBar(String title, org.bukkit.boss.BarColor color, org.bukkit.boss.BarStyle style, org.bukkit.boss.BarFlag... flags) {
        return Things.make(new BossBarBehaviour(title), org.bukkit.boss.BossBar.class);
    }

    @Override
    public String getName() { return "Stand-in"; }

    @Override
    public String getVersion() { return "stand-in (MC: 1.21.4)"; }

    @Override
    public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
}
