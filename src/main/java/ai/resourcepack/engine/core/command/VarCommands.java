package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.core.font.OverlayRuntime;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /rp var <name> [value] [player]} - set the value a player's HUDs and scoreboards fill into
 * their {@code {name}} placeholders; with no value it is cleared. The player is the one named last,
 * else the sender, as {@link CommandThreads} routes it. Run by other plugins' commands and by command
 * blocks, so it is never listed.
 */
public final class VarCommands implements Area {

    private final OverlayRuntime values;

    public VarCommands(OverlayRuntime values) {
        this.values = values;
    }

    @Override
    public String title() {
        return "Values";
    }

    @Override
    public List<Help> help() {
        return List.of(Help.of("var", "<name> [value] [player]", "set a value HUDs and scoreboards show"));
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if (args.length < 2 || args.length > 4) {
            Reply.to(sender, "/rp var <name> [value] [player]");
            return true;
        }
        Player target = Targets.of(sender, args.length > 3 ? args[3] : null);
        if (target == null) {
            Reply.error(sender, args.length > 3 ? "No player called " + args[3] + " is online."
                    : "Name the player: /rp var <name> <value> <player>");
            return true;
        }
        String value = args.length > 2 ? args[2] : null;
        values.set(target, args[1], value);
        Reply.to(sender, value == null ? "Cleared " + args[1] + " for " + target.getName() + "."
                : "Set " + args[1] + " to " + value + " for " + target.getName() + ".");
        return true;
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        return args.length == 4 ? Completions.matching(args[3],
                Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()) : new ArrayList<>();
    }
}
