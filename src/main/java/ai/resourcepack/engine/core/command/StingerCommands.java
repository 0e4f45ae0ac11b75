/*
 * Handles "/rp stingers", which lists every stinger with its timings in seconds, and "/rp
 * stinger", which plays one on the sender or on named or selected players, with an optional hold
 * override. run sends "stingers" to the listing and every other sub to playback. Lookup and
 * playback go through the StingerRuntime, and permission checks go through Targets. Tab completion
 * suggests stinger ids, players or selectors, and the stinger's default hold.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.StingerInfo;
import ai.resourcepack.engine.core.stinger.StingerRuntime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class StingerCommands implements Area {
    /**
     * Upper cap on a typed hold, in ticks; at 20 ticks a second, 1200 is one minute.
     */
    private static final int MAX_HOLD = 1200;

    private final StingerRuntime runtime;

    public StingerCommands(StingerRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public String title() {
        return "Stingers";
    }

    @Override
    public List<Help> help() {
        return List.of(
                Help.of("stingers", "each stinger transition this server can play"),
                Help.of("stinger", "<name> [player] [holdTicks]", "cover a player's screen, hold, uncover it")
        );
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if ("stingers".equals(sub)) {
            return list(sender);
        }
        // Every sub other than "stingers" is treated as a play request.
        return play(sender, args);
    }

    private boolean list(CommandSender sender) {
        List<ContentId> ids = runtime.ids();
        if (ids.isEmpty()) {
            Reply.to(sender, "No stingers. Make one in Studio and sync or publish the pack.");
            return true;
        }
        Reply.heading(sender, "Stingers", Reply.plural(ids.size(), "stinger") + ", play one with /rp stinger <name>");
        for (ContentId id : ids) {
            // An id whose info is missing when looked up again is skipped without a row.
            runtime.info(id).ifPresent(info -> Reply.row(
                    sender,
                    id.toString(),
                    info.name()
                            + " · " + seconds(info.inTicks()) + " in, "
                            + seconds(info.holdTicks()) + " hold, "
                            + seconds(info.outTicks()) + " out"
            ));
        }
        return true;
    }

    private boolean play(CommandSender sender, String[] args) {
        // The stinger name is read from args[1], so fewer than two words means no name was given.
        if (args.length < 2) {
            Reply.to(sender, "/rp stinger <name> [player] [holdTicks]. /rp stingers lists them.");
            return true;
        }
        Optional<StingerInfo> found = runtime.find(args[1]);
        if (found.isEmpty()) {
            Reply.to(sender, "No stinger called " + args[1] + ". /rp stingers lists them.");
            return true;
        }
        StingerInfo info = found.get();
        String who = null;
        String holdWord = null;
        // With four or more words, the third is the player and the fourth the hold; any further
        // words are ignored.
        if (args.length >= 4) {
            who = args[2];
            holdWord = args[3];
        } else if (args.length == 3) {
            // A lone number is a hold, unless a player is actually called that.
            if (isWhole(args[2]) && Bukkit.getPlayerExact(args[2]) == null) {
                holdWord = args[2];
            } else {
                who = args[2];
            }
        }
        // Without an override the stinger's own hold applies. For example, "stinger fade 100"
        // holds for 100 ticks unless a player named 100 is online, and "fade 5000" is capped to
        // 1200.
        int hold = info.holdTicks();
        if (holdWord != null) {
            if (!isWhole(holdWord)) {
                Reply.to(sender, "The hold is a whole number of ticks, like 40.");
                return true;
            }
            // isWhole limits the word to six digits, so parseInt cannot overflow and the value is
            // never negative.
            hold = Math.min(MAX_HOLD, Integer.parseInt(holdWord));
        }

        List<Player> targets = targets(sender, who);
        if (targets.isEmpty()) {
            Reply.to(sender, who != null
                    ? "No player matches " + who + "."
                    : "/rp stinger <name> <player>, from the console.");
            return true;
        }

        int played = 0;
        List<String> without = new ArrayList<>();
        for (Player target : targets) {
            // The loop stops at the first target the sender may not affect; targets before it have
            // already started, and no summary is sent.
            if (!Targets.permitted(sender, "stinger", target)) {
                Targets.refuse(sender, "stinger", "play a stinger on");
                return true;
            }
            // play returns empty when the target is offline or canPlay rejects the pair, which the
            // message below reports as their pack lacking the stinger. A null callback means
            // nothing runs once the screen is covered.
            if (runtime.play(target, info.id(), hold, null).isPresent()) {
                played++;
            } else {
                without.add(target.getName());
            }
        }
        if (!without.isEmpty()) {
            Reply.to(sender, String.join(", ", without)
                    + (without.size() == 1 ? "'s pack does" : "'s packs do")
                    + " not have " + info.id()
                    + ": it plays only for players holding the pack it came in.");
        }
        // The summary is skipped when the only target is the sender, who sees the stinger
        // directly.
        if (played > 0 && (targets.size() != 1 || targets.get(0) != sender)) {
            Reply.to(sender, "Playing " + info.id() + " on " + Reply.plural(played, "player") + ".");
        }
        return true;
    }

    private static List<Player> targets(CommandSender sender, String token) {
        // Tokens starting with @ go through Bukkit's selector parser and only players are kept;
        // the LinkedHashSet drops duplicates but keeps the selector's order.
        if (token != null && token.startsWith("@")) {
            Set<Player> out = new LinkedHashSet<>();
            try {
                for (Entity found : Bukkit.selectEntities(sender, token)) {
                    if (found instanceof Player player) {
                        out.add(player);
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
            // A selector that matches nobody falls back to the sender when the sender is a player.
            if (out.isEmpty() && sender instanceof Player self) {
                out.add(self);
            }
            return new ArrayList<>(out);
        }
        Player one = Targets.of(sender, token);
        return one == null ? List.of() : List.of(one);
    }

    /**
     * Accepts one to six characters that are all digits, so the largest accepted value is 999999.
     */
    private static boolean isWhole(String word) {
        return word != null && !word.isEmpty() && word.length() <= 6
                && word.chars().allMatch(Character::isDigit);
    }

    private static String seconds(int ticks) {
        // Ticks become seconds at 20 per second. Whole values print without a decimal, so 40
        // becomes "2s"; other values print with one decimal in the ROOT locale, so 30 becomes
        // "1.5s".
        double s = ticks / 20.0D;
        return (s == Math.floor(s) ? String.valueOf((int) s) : String.format(Locale.ROOT, "%.1f", s)) + "s";
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        if (!"stinger".equals(sub)) {
            return List.of();
        }
        // The second word completes stinger ids in their full string form.
        if (args.length == 2) {
            List<String> names = new ArrayList<>();
            for (ContentId id : runtime.ids()) {
                names.add(id.toString());
            }
            return startingWith(names, args[1]);
        }
        if (args.length == 3) {
            List<String> out = new ArrayList<>(Targets.names(sender, "stinger"));
            // Selector suggestions are offered only to senders who may target other players.
            if (Targets.mayTargetOthers(sender, "stinger")) {
                out.addAll(List.of("@a", "@p"));
            }
            return startingWith(out, args[2]);
        }
        if (args.length == 4) {
            // For the hold word, the only suggestion is the stinger's default hold; there is none
            // if the typed name matches no stinger.
            return runtime.find(args[1])
                    .map(info -> List.of(String.valueOf(info.holdTicks())))
                    .orElse(List.of());
        }
        return List.of();
    }

    private static List<String> startingWith(List<String> options, String typed) {
        // Case-insensitive prefix filter; an empty typed word keeps every option.
        String prefix = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
