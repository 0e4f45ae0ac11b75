/*
 * Switches which sidebar scoreboard a player sees. Run lists the boards when no verb is given.
 * Otherwise it checks the verb and the verb's permission, resolves a target player through
 * Targets, and checks that the sender may affect that player. Show goes to its own method because
 * it takes an id before the optional player. Hide, auto and toggle act on the runtime's hidden and
 * pinned state for that player. Tab completion offers the verbs, then board ids for show, then
 * player names for every verb except toggle.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ScoreboardInfo;
import ai.resourcepack.engine.core.scoreboard.ScoreboardRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /rp scoreboard} - switch the sidebar board.
 *
 * <p>By default a player sees the scoreboard of where they are. These verbs hide it,
 * show another one in its place, or go back to the usual one.
 */
public final class ScoreboardCommands implements Area {

    private static final List<String> VERBS = List.of("show", "hide", "auto", "toggle");

    /**
     * Holds each player's hidden flag and pinned board; every verb here reads or writes only
     * through it.
     */
    private final ScoreboardRuntime scoreboards;

    public ScoreboardCommands(ScoreboardRuntime scoreboards) {
        this.scoreboards = scoreboards;
    }

    @Override
    public String title() {
        return "Scoreboards";
    }

    @Override
    public List<Help> help() {
        return List.of(
                Help.of("scoreboard", "list the scoreboards"),
                Help.of("scoreboard show", "<id> [player]", "show one"),
                Help.of("scoreboard hide", "[player]", "hide it"),
                Help.of("scoreboard auto", "[player]", "back to the usual one"),
                Help.of("scoreboard toggle", "hide yours, or bring it back"));
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        // No verb: list the scoreboards, with what the sender is looking at.
        if (args.length < 2) {
            // With only the subcommand typed, the list is shown without any permission check.
            return list(sender);
        }

        String verb = args[1].toLowerCase(Locale.ROOT);
        if (!VERBS.contains(verb)) {
            Reply.to(sender, "/rp scoreboard [show <id>|hide|auto|toggle] [player]");
            return true;
        }
        // The permission node is built from the lowercased verb, e.g. "rpengine.scoreboard.hide".
        if (!sender.hasPermission("rpengine.scoreboard." + verb)) {
            Reply.error(sender, "You need rpengine.scoreboard." + verb + " for that.");
            return true;
        }

        if (verb.equals("show")) {
            return show(sender, args);
        }

        // toggle has no target argument: it is always about yourself.
        Player target = Targets.of(sender, verb.equals("toggle") ? null : (args.length > 2 ? args[2] : null));
        // A null target gets a different hint for toggle, which never takes a name, than for the
        // verbs that do.
        if (target == null) {
            Reply.to(sender, verb.equals("toggle")
                    ? "Only a player has a scoreboard to toggle."
                    : "Name a player: /rp scoreboard " + verb + " <player>");
            return true;
        }
        // Acting on someone takes a second check through Targets, beyond the verb permission.
        if (!Targets.permitted(sender, "scoreboard", target)) {
            Targets.refuse(sender, "scoreboard", "change the scoreboard of");
            return true;
        }

        switch (verb) {
            case "hide" -> {
                scoreboards.setHidden(target, true);
                Reply.to(sender, "Hid the scoreboard for " + target.getName()
                        + ". /rp scoreboard toggle brings it back.");
            }
            case "auto" -> {
                // A board pinned by show is cleared and the board is unhidden, so auto undoes both
                // hide and show.
                scoreboards.reset(target);
                scoreboards.setHidden(target, false);
                Reply.to(sender, target.getName() + " is back on the scoreboard of where they are.");
            }
            default -> { // toggle
                // Toggle flips the current hidden flag: a hidden board is shown, a shown one
                // hidden.
                boolean hide = !scoreboards.hidden(target);
                scoreboards.setHidden(target, hide);
                Reply.to(sender, hide
                        ? "Scoreboard hidden. /rp scoreboard toggle brings it back."
                        : "Scoreboard shown.");
            }
        }
        return true;
    }

    private boolean list(CommandSender sender) {
        if (scoreboards.ids().isEmpty()) {
            Reply.to(sender, "No scoreboards loaded. A pack declares them in scoreboards/.");
            return true;
        }
        // The count in the heading includes every id, even ones skipped below for lacking info.
        Reply.heading(sender, "Scoreboards",
                Reply.plural(scoreboards.ids().size(), "scoreboard")
                        + ", /rp scoreboard show <id> to see one");
        for (ContentId id : scoreboards.ids()) {
            ScoreboardInfo info = scoreboards.info(id).orElse(null);
            // An id whose info lookup comes back empty is skipped rather than printed as a row.
            if (info == null) {
                continue;
            }
            // Each row gives the line count, then a background note, then either "by command only"
            // for a non-automatic board or the worlds it appears in.
            Reply.row(sender, id.toString(),
                    Reply.plural(info.lines().size(), "line")
                            + (info.background() ? " \u00b7 own background" : "")
                            + (!info.automatic() ? " \u00b7 by command only"
                                    : info.worlds().isEmpty() ? ""
                                            : " \u00b7 in " + String.join(", ", info.worlds())));
        }
        if (sender instanceof Player player) {
            if (scoreboards.hidden(player)) {
                Reply.to(sender, "Yours is hidden. /rp scoreboard toggle brings it back.");
            } else {
                // Nothing is printed when the player sees no board; "(set by command …)" marks a
                // board pinned with show.
                scoreboards.showing(player).ifPresent(shown -> Reply.to(sender,
                        "Showing you: " + shown
                                + (scoreboards.pinned(player)
                                        ? " (set by command; /rp scoreboard auto ends that)"
                                        : "")));
            }
        }
        return true;
    }

    private boolean show(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Reply.to(sender, "/rp scoreboard show <id> [player]");
            return true;
        }
        // The optional player for show sits at index 3, after the id.
        Player target = Targets.of(sender, args.length > 3 ? args[3] : null);
        if (target == null) {
            Reply.to(sender, "Name a player: /rp scoreboard show <id> <player>");
            return true;
        }
        if (!Targets.permitted(sender, "scoreboard", target)) {
            Targets.refuse(sender, "scoreboard", "change the scoreboard of");
            return true;
        }

        // An id that fails to parse and a show that returns false both produce the same "no
        // scoreboard called" reply.
        boolean shown = ContentId.parse(args[2])
                .map(id -> scoreboards.show(target, id))
                .orElse(false);
        Reply.to(sender, shown
                ? "Showing " + args[2] + " to " + target.getName()
                        + ". /rp scoreboard auto ends it."
                : "No scoreboard called " + args[2] + ".");
        return true;
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        if (args.length == 2) {
            return Completions.matching(args[1], VERBS);
        }
        String verb = args[1].toLowerCase(Locale.ROOT);
        boolean show = verb.equals("show");
        if (show && args.length == 3) {
            return Completions.matchingIds(args[2], scoreboards.ids());
        }
        // The player argument, for every verb but toggle.
        if (args.length == (show ? 4 : 3) && VERBS.contains(verb) && !verb.equals("toggle")) {
            return Completions.matching(args[args.length - 1],
                    Targets.names(sender, "scoreboard"));
        }
        // Anything else gets a fresh empty mutable list.
        return new ArrayList<>();
    }
}
