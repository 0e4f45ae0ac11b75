/*
 * Stand-in for the server's console, the host's part of a run: starts the stand-in server in a folder, loads and
 * enables the plug-in from plugin.yml, then reads lines from standard input:
 *   /<command>            runs as the console
 *   join <name>           a player connects;  quit <name>  disconnects
 *   bedrock <name>        a Bedrock player connects through Geyser (where the run started with geyser)
 *   pack <name> <status>  that player's game reports a status (ACCEPTED, DOWNLOADED, SUCCESSFULLY_LOADED,
 *                         FAILED_DOWNLOAD, DECLINED...) for each resource pack it holds
 *   <name>: /<command>    runs as that player;  <name>: <text>  chats
 *   op <name>             makes a player an operator;  perm <name> <node> [true|false]  sets a permission
 *   tab [<name>:] /<cmd>  prints the completions for a partly typed command
 *   api <Api> <method> [<arg>...]   another plug-in calls a published api (Items, Sounds...) and the result is
 *                         printed; an argument is a player's name, a number, an id, - for none, or $ for the last item
 *                         or handle (a puppet, a mob) it gave; api $ <method> [<arg>...] calls that handle
 *   craft <name> <result> <item>...  that player's crafting grid holds the items ($ the last item an api gave, -
 *                         none, else a material) and matches the vanilla recipe for the material <result>
 *   hit <name> <amount>   that player hits the nearest living entity that is no player for that much damage
 *   hold <name> <item> [<amount>]   puts the item ($ the last item an api gave, or a material) in that player's hand
 *   place|use|break <name> <x> <y> <z>   that player right-clicks the top of the block with what is in hand /
 *                         right-clicks the hitbox standing in the block / hits that hitbox, else breaks the block
 *   slot <name> <n> [<item> [<amount>]]  puts the item (- none) in slot n of that player's open screen, or prints it
 *   click <name> <n>      that player clicks slot n of the open screen and takes what is there
 *   tick <n>              runs n server ticks
 *   entities              lists every entity but the players: where it is and, for a display or a dropped item,
 *                         what it shows
 *   stop                  disables the plug-in and ends
 * Everything sent to the console or a player is printed, prefixed by who got it.
 * Usage: Console [folder] [geyser]   (default: ./run; geyser puts the Geyser-Spigot stand-in on the server);
 * -Dstandin.port=<n> sets the game port, else a free one is taken and printed.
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
        if (args.length > 1 && args[1].equals("geyser")) {
            org.geysermc.geyser.platform.spigot.GeyserSpigotPlugin geyser = new org.geysermc.geyser.platform.spigot.GeyserSpigotPlugin();
            server.add(geyser);
            server.enable(geyser);
        }
        JavaPlugin plugin = server.load();
        server.print("console", "Loaded " + plugin.getName() + "; data folder " + plugin.getDataFolder());
        server.print("console", "Game port 127.0.0.1:" + server.getPort());
        server.enable(plugin);
        server.scheduler().tick();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.run(line.stripLeading())) break;
        }
        server.stop();
        server.print("console", "Stopped.");
        System.exit(0);
    }

    /** Runs one console line; false on {@code stop}. */
    public boolean run(String line) {
        if (line.isBlank() || line.startsWith("#")) return true;
        // Only a tab line keeps its trailing space: "tab /rp object " asks for the next word.
        if (!line.startsWith("tab ")) line = line.stripTrailing();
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
            case "bedrock":
                if (org.geysermc.geyser.GeyserImpl.getInstance() == null) server.print("console", "Geyser is not on this server.");
                else if (words.length > 1) org.geysermc.geyser.GeyserImpl.getInstance().connect(server.join(words[1]));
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
            case "hit":
                if (words.length > 2) player(words[1]).ifPresent(p -> p.getWorld().getLivingEntities().stream()
                    .filter(e -> !(e instanceof Player))
                    .min(java.util.Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation())))
                    .ifPresentOrElse(e -> {
                        e.damage(Double.parseDouble(words[2]), p);
                        server.print("console", p.getName() + " hit " + e + ": " + (e.isDead() ? "dead" : e.getHealth() + " health left"));
                    }, () -> server.print("console", "Nothing for " + p.getName() + " to hit.")));
                return true;
            case "hold", "place", "use", "break", "slot", "click":
                if (words.length > 2) player(words[1]).ifPresent(p -> Hands.run(server, caller, p, words));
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
            case "entities":
                for (org.bukkit.World world : server.getWorlds()) {
                    for (org.bukkit.entity.Entity e : world.getEntities()) {
                        if (!(e instanceof Player)) server.print("entities", e + " " + shown(e));
                    }
                }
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
            else if (said.startsWith("/")) server.playerCommand(player, said.substring(1));
            else server.chat(player, said);
            return true;
        }
        server.print("console", "Unknown line: " + line);
        return true;
    }

    /** An entity's place and, for a display, its item, scale and rotation (degrees about x, y and z). */
    private static String shown(org.bukkit.entity.Entity e) {
        org.bukkit.Location at = e.getLocation();
        String out = String.format(java.util.Locale.ROOT, "at %.2f %.2f %.2f", at.getX(), at.getY(), at.getZ());
        if (e instanceof org.bukkit.entity.Display display && display.getTransformation() != null) {
            org.bukkit.util.Transformation t = display.getTransformation();
            org.joml.Vector3f turn = t.getLeftRotation().getEulerAnglesYXZ(new org.joml.Vector3f());
            out += String.format(java.util.Locale.ROOT, ", scale %.2f, rotation %.0f %.0f %.0f", t.getScale().x(),
                Math.toDegrees(turn.x()), Math.toDegrees(turn.y()), Math.toDegrees(turn.z()));
        }
        if (e instanceof org.bukkit.entity.ItemDisplay display && display.getItemStack() != null) out += ", " + display.getItemStack();
        if (e instanceof org.bukkit.entity.Item item && item.getItemStack() != null) out += ", " + item.getItemStack();
        if (e instanceof org.bukkit.entity.Display) out += String.format(java.util.Locale.ROOT, ", facing %.0f", at.getYaw());
        if (e instanceof org.bukkit.entity.ExperienceOrb orb) out += ", " + orb.getExperience() + " experience";
        if (e instanceof org.bukkit.entity.Interaction box) out += String.format(java.util.Locale.ROOT, ", %.2f wide, %.2f high",
            box.getInteractionWidth(), box.getInteractionHeight());
        return out;
    }

    private java.util.Optional<Player> player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.print("console", "No player " + name + " is online.");
        return java.util.Optional.ofNullable(player);
    }
}
