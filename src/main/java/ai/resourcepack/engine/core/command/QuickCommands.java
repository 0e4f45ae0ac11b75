/*
 * Opens a Quick Actions dialog for the player who runs the command. It checks that the sender is a
 * player, parses the second argument as a content id and passes it to the dialogs' quick-key
 * opener. It replies with an error when the id does not parse or the opener refuses.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.core.dialog.DialogsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /rp quick <id>} - open a dialog on the game's Quick Actions key. The launchers the key opens
 * run it from their button, so it is never listed.
 */
public final class QuickCommands implements Area {

    private final DialogsImpl dialogs;

    public QuickCommands(DialogsImpl dialogs) {
        this.dialogs = dialogs;
    }

    @Override
    public String title() {
        return "Dialogs";
    }

    @Override
    public List<Help> help() {
        return List.of(Help.of("quick", "<id>", "open a dialog on the Quick Actions key"));
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if (!(sender instanceof Player player)) {
            Reply.error(sender, "Only a player can open a dialog.");
            return true;
        }
        // args[0] is the subcommand itself, so the id sits at args[1].
        if (args.length < 2) {
            Reply.to(sender, "/rp quick <id>");
            return true;
        }
        Optional<ContentId> id = ContentId.parse(args[1]);
        // A bad id and a refusal from openQuick share one error.
        if (id.isEmpty() || !dialogs.openQuick(player, id.get())) {
            Reply.error(sender, args[1] + " is not a dialog on the Quick Actions key that you may open.");
        }
        return true;
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        // Nothing is offered, since the command is never listed.
        return new ArrayList<>();
    }
}
