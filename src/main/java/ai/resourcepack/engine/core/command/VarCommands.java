package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.core.font.OverlayRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /rp var <player> <name> [value]} - set the value a player's HUDs and scoreboards fill into
 * their {@code {name}} placeholders; with no value it is cleared. Run by other plugins' commands and
 * by command blocks, so it is never listed.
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
        return List.of(Help.of("var", "<player> <name> [value]", "set a value HUDs and scoreboards show"));
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if (args.length < 3) {
            Reply.to(sender, "/rp var <player> <name> [value]");
            return true;
        }
        Player target = Targets.of(sender, args[1]);
        if (target == null) {
            Reply.error(sender, "No player called " + args[1] + " is online.");
            return true;
        }
        // The value may hold spaces: everything after the name.
        String value = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : null;
        values.set(target, args[2], value);
        Reply.to(sender, value == null ? "Cleared " + args[2] + " for " + target.getName() + "."
                : "Set " + args[2] + " to " + value + " for " + target.getName() + ".");
        return true;
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        return args.length == 2 ? Completions.matching(args[1],
                Bukkit.getOnlinePlayers().stream().map(Player::getName).toList()) : new ArrayList<>();
    }
}
