/*
 * Lists the music `MusicRuntime` has loaded, and starts, skips or stops it for a target player.
 * Play, stop and skip each first need the permission `rpengine.music.<verb>`. Next, `Targets`
 * resolves the target from an optional player argument and checks that the sender may act on that
 * player. Only then does the command call `MusicRuntime`.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MusicInfo;
import ai.resourcepack.engine.core.music.MusicRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Lists, begins, skips and stops the music that packs declare. */
public final class MusicCommands implements Area {
    /**
     * Both the check in `run` and verb completion use this list, so a verb added here must also be
     * handled in `run`.
     */
    private static final List<String> VERBS = List.of("play", "stop", "skip");

    private final MusicRuntime music;

    public MusicCommands(MusicRuntime music) { this.music = music; }

    @Override public String title() { return "Music"; }

    @Override public List<Help> help() {
        return List.of(
            Help.of("music", "list the music"),
            Help.of("music play", "<id> [player]", "start some"),
            Help.of("music stop", "[player]", "stop it"),
            Help.of("music skip", "[player]", "next track")
        );
    }

    /**
     * The permission check comes before any target is resolved, so a sender without it learns
     * nothing about the named player.
     */
    @Override public boolean run(CommandSender sender, String sub, String[] args) {
        if (args.length < 2) return list(sender);
        String verb = args[1].toLowerCase(Locale.ROOT);
        if (!VERBS.contains(verb)) {
            Reply.to(sender, "/rp music [play <id>|stop|skip] [player]");
            return true;
        }
        if (!sender.hasPermission("rpengine.music." + verb)) {
            Reply.error(sender, "You need rpengine.music." + verb + " for that.");
            return true;
        }
        if (verb.equals("play")) return play(sender, args);

        // For stop and skip the player is the third argument; `play` takes it as the fourth, after
        // the id.
        Player target = Targets.of(sender, args.length > 2 ? args[2] : null);
        if (target == null) {
            Reply.to(sender, "Name a player: /rp music " + verb + " <player>");
            return true;
        }
        if (!Targets.permitted(sender, "music", target)) {
            Targets.refuse(sender, "music", verb + " the music for");
            return true;
        }
        if (verb.equals("stop")) {
            music.stop(target);
            Reply.to(sender, "Stopped the music for " + target.getName() + ".");
            return true;
        }
        // `skip` returns false when nothing is playing for the target, which picks the second
        // reply.
        Reply.to(sender, music.skip(target)
            ? "Skipped to the next track for " + target.getName() + "."
            : "Nothing is playing for " + target.getName() + ".");
        return true;
    }

    private boolean list(CommandSender sender) {
        // Entries whose info is missing are skipped, so fewer rows may appear than the count in
        // the heading.
        if (music.ids().isEmpty()) {
            Reply.to(sender, "No music loaded. A pack declares it in music/.");
            return true;
        }
        Reply.heading(sender, "Music", Reply.plural(music.ids().size(), "piece")
            + ", /rp music play <id> to hear one");
        for (ContentId id : music.ids()) {
            MusicInfo info = music.info(id).orElse(null);
            if (info == null) continue;
            Reply.row(sender, id.toString(),
                Reply.plural(info.tracks().size(), "track")
                    + (info.shuffle() ? " \u00b7 shuffled" : "")
                    + (info.placed() ? "" : " \u00b7 by command only"));
        }
        // Only a player sender also sees what is playing for them, plus the current track name
        // when there is one.
        if (sender instanceof Player player) {
            music.playing(player).ifPresent(id -> Reply.to(sender,
                "Playing for you: " + id + music.track(player).map(track -> " (" + track + ")").orElse("")));
        }
        return true;
    }

    private boolean play(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Reply.to(sender, "/rp music play <id> [player]");
            return true;
        }
        Player target = Targets.of(sender, args.length > 3 ? args[3] : null);
        if (target == null) {
            Reply.to(sender, "Name a player: /rp music play <id> <player>");
            return true;
        }
        if (!Targets.permitted(sender, "music", target)) {
            Targets.refuse(sender, "music", "start music for");
            return true;
        }
        // An id that does not parse and an id with no music both end up false, so both get the
        // same "No music called" reply.
        boolean played = ContentId.parse(args[2]).map(id -> music.play(target, id)).orElse(false);
        Reply.to(sender, played
            ? "Playing " + args[2] + " for " + target.getName() + ". /rp music stop ends it."
            : "No music called " + args[2] + ".");
        return true;
    }

    @Override public List<String> complete(CommandSender sender, String sub, String[] args) {
        if (args.length == 2) return Completions.matching(args[1], VERBS);
        boolean play = args[1].equalsIgnoreCase("play");
        if (play && args.length == 3) return Completions.matchingIds(args[2], music.ids());
        // The player argument sits one place later for `play`, so it completes at length 4 there
        // and at length 3 for stop and skip.
        if (args.length == (play ? 4 : 3) && VERBS.contains(args[1].toLowerCase(Locale.ROOT))) {
            return Completions.matching(args[args.length - 1], Targets.names(sender, "music"));
        }
        return new ArrayList<>();
    }
}
