package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Runs a command body on the thread Folia requires.
 * <p>
 * On a server where {@link Regions#folia()} is false the body runs at once, on the
 * calling thread.
 */
final class CommandThreads {
    private CommandThreads() {}

    /** Subcommands about the server as a whole rather than a place in it; they run on the global region. */
    private static final Set<String> SERVER_WIDE = Set.of("reload", "sync", "distribute", "push", "edit");

    /**
     * Runs {@code work} on the thread that must perform it: the calling thread when not on
     * Folia, otherwise the thread owning the player, place or sender the command concerns,
     * or the global region.
     */
    static void run(Plugin plugin, CommandSender sender, String sub, String[] args, Runnable work) {
        // Off Folia there are no regions, so the body runs inline, before any routing.
        if (!Regions.folia()) {
            work.run();
            return;
        }
        // Checked before the arguments are looked at, so a player name or coordinates in these
        // commands never move them off the global region.
        if (SERVER_WIDE.contains(sub)) {
            Regions.global(plugin, work);
            return;
        }
        if (EngineCommand.PLUMBING.contains(sub)) {
            // `var` follows a player named as its fourth argument (one without a colon);
            // otherwise the sender's own entity, or the global region.
            Player about = sub.equals("var") && args.length > 3 && args[3].indexOf(':') < 0
                ? Bukkit.getPlayerExact(args[3]) : null;
            if (about != null) Tasks.now(plugin, about, work);
            else if (sender instanceof Entity entity) Tasks.now(plugin, entity, work);
            else Regions.global(plugin, work);
            return;
        }
        // Otherwise: a named player, then named coordinates, then the sender's own place.
        Player named = namedPlayer(args);
        if (named != null) {
            Tasks.now(plugin, named, work);
            return;
        }
        Location place = namedPlace(sender, args);
        if (place != null) {
            Tasks.nowAt(plugin, place, work);
            return;
        }
        if (sender instanceof Entity entity) Tasks.now(plugin, entity, work);
        else if (sender instanceof BlockCommandSender block) Tasks.nowAt(plugin, block.getBlock().getLocation(), work);
        else Regions.global(plugin, work);
    }

    /** The first online player named by any argument after the subcommand, or {@code null}. */
    private static Player namedPlayer(String[] args) {
        // Starts at 1 to skip the subcommand. The first argument that matches an online player's
        // exact name wins, whatever position it holds.
        for (int i = 1; i < args.length; i++) {
            Player player = Bukkit.getPlayerExact(args[i]);
            if (player != null) return player;
        }
        return null;
    }

    /**
     * The place a command names by coordinates, wherever one of its arguments puts them,
     * resolved against the sender's world when no world is named.
     */
    private static Location namedPlace(CommandSender sender, String[] args) {
        // Tries every run of three consecutive numbers and takes the first: for "x 5 64 -3 world"
        // that is (5, 64, -3) in the world called world.
        for (int i = 1; i + 2 < args.length; i++) {
            Double x = number(args[i]);
            Double y = number(args[i + 1]);
            Double z = number(args[i + 2]);
            if (x == null || y == null || z == null) continue;
            // A fourth argument can name the world; anything that is not a world is passed over.
            World world = i + 3 < args.length ? Bukkit.getWorld(args[i + 3]) : null;
            if (world == null) world = senderWorld(sender);
            if (world == null) {
                // A sender with no world of its own, such as the console, falls back to the first
                // loaded world, and to null when none is loaded.
                var worlds = Bukkit.getWorlds();
                world = worlds.isEmpty() ? null : worlds.get(0);
            }
            return world == null ? null : new Location(world, x, y, z);
        }
        return null;
    }

    private static World senderWorld(CommandSender sender) {
        if (sender instanceof Entity entity) return entity.getWorld();
        if (sender instanceof BlockCommandSender block) return block.getBlock().getWorld();
        return null;
    }

    private static Double number(String word) {
        try {
            double value = Double.parseDouble(word);
            // "NaN" and "Infinity" parse as doubles, so they are turned away here.
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
