/*
 * Stand-in for the server's console, the host's part of a run: starts the stand-in server in a folder, loads and
 * enables the plug-in from plugin.yml, then reads lines from standard input:
 *   /<command>            runs as the console
 *   join <name>           a player connects;  quit <name>  disconnects
 *   pack <name> <status>  that player's game reports a status (ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED,
 *                         FAILED_DOWNLOAD, DECLINED...) for each resource pack it holds
 *   <name>: /<command>    runs as that player;  <name>: <text>  chats
 *   op <name>             makes a player an operator;  perm <name> <node> [true|false]  sets a permission
 *   tab [<name>:] /<cmd>  prints the completions for a partly typed command
 *   api <Api> <method> [<arg>...]   another plug-in calls a published api (Items, Sounds...) and the result is
 *                         printed; an argument is a player's name, a number, an id, or $ for the last item it gave
 *   craft <name> <result> <item>...  that player's crafting grid holds the items ($ the last item an api gave, -
 *                         none, else a material) and matches the vanilla recipe for the material <result>
 *   tick <n>              runs n server ticks
 *   stop                  disables the plug-in and ends
 * Everything sent to the console or a player is printed, prefixed by who got it.
 * Usage: Console [folder]   (default: ./run)
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final StandinServer server;
    private final ApiCaller caller;

    public Console(StandinServer server) {
        this.server = server;
        this.caller = new ApiCaller(server);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run").getAbsoluteFile();
        folder.mkdirs();
        StandinServer server = new StandinServer(folder, System.out);
        JavaPlugin plugin = server.load();
        server.print("console", "Loaded " + plugin.getName() + "; data folder " + plugin.getDataFolder());
        server.enable(plugin);
        server.scheduler().tick();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.run(line.strip())) break;
        }
        server.stop();
        server.print("console", "Stopped.");
        System.exit(0);
    }

    /** Runs one console line; false on {@code stop}. */
    public boolean run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] words = line.split(" +");
        switch (words[0]) {
            case "stop":
                return false;
            case "join":
                if (words.length > 1) server.join(words[1]);
                return true;
            case "quit":
                if (words.length > 1) server.quit(words[1]);
                return true;
            case "tick":
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < n; i++) server.scheduler().tick();
                return true;
            case "pack":
                if (words.length > 2) player(words[1]).ifPresent(p -> {
                    PlayerResourcePackStatusEvent.Status status;
                    try {
                        status = PlayerResourcePackStatusEvent.Status.valueOf(words[2].toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        server.print("console", "Unknown pack status: " + words[2]);
                        return;
                    }
                    for (java.util.UUID id : List.copyOf(((PlayerBehaviour) Things.behaviour(p)).packs.keySet())) {
                        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, id, status));
                    }
                });
                return true;
            case "api":
                if (words.length > 2) caller.call(words[1], words[2], java.util.Arrays.copyOfRange(words, 3, words.length));
                return true;
            case "craft":
                org.bukkit.Material made = words.length > 3 ? org.bukkit.Material.matchMaterial(words[2]) : null;
                if (made != null) player(words[1]).ifPresent(p -> InventoryBehaviour.craft(p, made,
                    java.util.Arrays.stream(words, 3, words.length).map(caller::item).toArray(org.bukkit.inventory.ItemStack[]::new)));
                return true;
            case "op":
                player(words[1]).ifPresent(p -> ((PlayerBehaviour) Things.behaviour(p)).setOp(true));
                return true;
            case "perm":
                player(words[1]).ifPresent(p -> ((PlayerBehaviour) Things.behaviour(p))
                    .permit(words[2], words.length < 4 || Boolean.parseBoolean(words[3])));
                return true;
            case "tab":
                String rest = line.substring(4);
                CommandSender who = server.getConsoleSender();
                int colon = rest.indexOf(": ");
                if (colon > 0 && !rest.startsWith("/")) {
                    who = server.getPlayerExact(rest.substring(0, colon));
                    rest = rest.substring(colon + 2);
                }
                if (who != null && rest.startsWith("/")) server.print("tab", String.join(", ", server.complete(who, rest.substring(1))));
                return true;
            default:
                break;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return true;
        }
        int colon = line.indexOf(": ");
        if (colon > 0) {
            Player player = server.getPlayerExact(line.substring(0, colon));
            String said = line.substring(colon + 2);
            if (player == null) server.print("console", "No player " + line.substring(0, colon) + " is online.");
            else if (said.startsWith("/")) server.dispatchCommand(player, said.substring(1));
            else server.chat(player, said);
            return true;
        }
        server.print("console", "Unknown line: " + line);
        return true;
    }

    private java.util.Optional<Player> player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("console", "No player " + name + " is online.");
        return java.util.Optional.ofNullable(player);
    }
}
