package ai.resourcepack.engine.core.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Which player a command acts on. Anyone may act on themselves; acting on another player takes
 * {@code rpengine.<area>.others}.
 */
final class Targets {
    private Targets() {}

    /**
     * The online player called {@code name}, or the sender itself when no name is given; {@code null}
     * when nobody has that name, or when no name is given by a sender that is not a player.
     */
    static Player of(CommandSender sender, String name) {
        if (name == null) return sender instanceof Player self ? self : null;
        // Exact, as CommandThreads looks the name up, so the command runs where that player is.
        return Bukkit.getPlayerExact(name);
    }

    /** May the sender act on {@code target} in this area? */
    static boolean permitted(CommandSender sender, String area, Player target) {
        return self(sender, target) || mayTargetOthers(sender, area);
    }

    /** Tells the sender that they may not {@code verbPhrase} another player, and which permission would let them. */
    static void refuse(CommandSender sender, String area, String verbPhrase) {
        Reply.error(sender, "You need " + others(area) + " to " + verbPhrase + " another player.");
    }

    /** The names of the online players the sender may act on in this area. */
    static List<String> names(CommandSender sender, String area) {
        boolean others = mayTargetOthers(sender, area);
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (others || self(sender, player)) out.add(player.getName());
        }
        return out;
    }

    static boolean mayTargetOthers(CommandSender sender, String area) {
        return sender.hasPermission(others(area));
    }

    private static String others(String area) {
        return EngineCommand.permissionFor(area) + ".others";
    }

    private static boolean self(CommandSender sender, Player target) {
        return sender instanceof Player player && player.getUniqueId().equals(target.getUniqueId());
    }
}
