/*
 * Serves the vfx and cast command sections. run sends vfx to a listing of the catalogue or of the
 * presets, and every other section to cast, which either stops running effects, plays an entry on
 * a player, or plays it at given coordinates. Lookups go through the VfxCatalogue, and playback
 * and stopping go through the VfxRuntime; both are handed in at construction and shared by every
 * call. Player casts and place casts share parseOptions, which fills a VfxOptions builder from the
 * trailing words or returns a message about the first bad one. complete follows the same argument
 * positions to suggest names, coordinates, worlds and option words.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.VfxInfo;
import ai.resourcepack.engine.api.VfxOptions;
import ai.resourcepack.engine.core.model.Durations;
import ai.resourcepack.engine.core.vfx.VfxCatalogue;
import ai.resourcepack.engine.core.vfx.VfxData;
import ai.resourcepack.engine.core.vfx.VfxEntry;
import ai.resourcepack.engine.core.vfx.VfxRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** The {@code vfx} and {@code cast} sections: list what the plugin can play, and play or end any of it. */
public final class VfxCommands implements Area {

    /**
     * Matched without regard to case, both as the second word of cast and in completion.
     */
    private static final String STOP = "stop";

    /**
     * The third word that switches a cast from a player to a place.
     */
    private static final String AT = "at";

    /** Casting at a place, cast by nobody, needs its own permission on top of the one for cast. */
    static final String AT_PERMISSION = EngineCommand.permissionFor("cast") + ".at";

    /**
     * Used for name lookups in list, cast and completion.
     */
    private final VfxCatalogue catalogue;
    /**
     * Plays and stops effects and reports whether this server can show them at all.
     */
    private final VfxRuntime runtime;

    public VfxCommands(VfxCatalogue catalogue, VfxRuntime runtime) {
        this.catalogue = catalogue;
        this.runtime = runtime;
    }

    @Override
    public String title() {
        return "VFX";
    }

    @Override
    public List<Help> help() {
        return List.of(
                Help.of("vfx", "each VFX this server can play"),
                Help.of("vfx", "presets", "the ready-made ones"),
                Help.of("cast", "<name> [player] [options]", "play a VFX where a player stands"),
                Help.of("cast", "<name> at <x> <y> <z> [world] [options]", "play a VFX at a place, cast by nobody"),
                Help.of("cast", "stop [player|tag:<name>]", "end VFX playing"));
    }

    @Override
    public List<String> signatures() {
        return List.of("vfx presets", "vfx", "cast stop", "cast");
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        // args[1] is the word after the section name, so "vfx presets" has two words and a bare
        // "vfx" has one.
        if ("vfx".equals(sub)) {
            if (args.length >= 2 && "presets".equalsIgnoreCase(args[1])) {
                return presets(sender);
            }
            return list(sender);
        }
        return cast(sender, args);
    }

    private boolean list(CommandSender sender) {
        List<ContentId> ids = catalogue.ids();
        if (ids.isEmpty()) {
            Reply.to(sender, "No VFX. Make one in Studio, or write one in a content folder's vfx/ "
                    + "(/rp vfx presets lists the ready-made ones).");
            return true;
        }
        Reply.heading(sender, "VFX", Reply.plural(ids.size(), "effect") + ", play one with /rp cast <name>");
        for (ContentId id : ids) {
            Optional<VfxInfo> info = catalogue.info(id);
            if (info.isEmpty()) {
                continue;
            }
            VfxInfo effect = info.get();
            // A Studio-made effect is labelled Studio, a recipe built on a preset shows that
            // preset's key, and anything else counts as an own recipe.
            String from = effect.source() == VfxInfo.Source.STUDIO
                    ? "Studio"
                    : effect.preset().map(p -> "preset " + p).orElse("own recipe");
            Reply.row(sender, id.toString(), effect.name() + " · " + seconds(effect.durationTicks())
                    + " · " + from);
        }
        if (!runtime.supported()) {
            Reply.note(sender, "This server is older than 1.21.4, so none of them can play here.");
        }
        return true;
    }

    private boolean presets(CommandSender sender) {
        List<VfxData.Preset> all = VfxData.get().presets();
        Reply.heading(sender, "Presets", Reply.plural(all.size(), "preset")
                + ", use one with preset: <key> in vfx/");
        for (VfxData.Preset preset : all) {
            Reply.row(sender, preset.key(), preset.name() + " · " + preset.blurb());
        }
        return true;
    }

    private boolean cast(CommandSender sender, String[] args) {
        if (args.length < 2) {
            Reply.to(sender, "/rp cast <name> [player] [options], /rp cast <name> at <x> <y> <z> [world] "
                    + "[options], or /rp cast stop [player|tag:<name>]. /rp vfx lists them.");
            return true;
        }
        // Stop is checked before the version test, so running effects can still be ended on a
        // server that cannot start new ones.
        if ("stop".equalsIgnoreCase(args[1])) {
            return stop(sender, args);
        }
        if (!runtime.supported()) {
            Reply.to(sender, "VFX need Minecraft 1.21.4 or newer: a sprite picks its picture through an "
                    + "item model definition, which older servers cannot send.");
            return true;
        }
        Optional<VfxEntry> entry = catalogue.find(args[1]);
        if (entry.isEmpty()) {
            Reply.to(sender, "No VFX called " + args[1] + ". /rp vfx lists them.");
            return true;
        }
        // The entry is looked up first, so "/rp cast <name> at ..." only reaches castAt with a
        // name that exists.
        if (args.length > 2 && AT.equalsIgnoreCase(args[2])) {
            return castAt(sender, entry.get(), args);
        }

        int at = 2;
        String named = null;
        // A third word that is neither a flag nor holds a colon is taken as the player name, and
        // options then start one word later. For example, "cast spark Steve loop:3x" gives named
        // Steve and at 3, while "cast spark loop" gives no name and at 2.
        if (args.length > 2 && !looksLikeOption(args[2])) {
            named = args[2];
            at = 3;
        }
        Player target = Targets.of(sender, named);
        if (target == null) {
            Reply.to(sender, named != null ? "No player called " + named + " is online."
                    : "/rp cast <name> <player>, from the console.");
            return true;
        }
        if (!Targets.permitted(sender, "cast", target)) {
            Targets.refuse(sender, "cast", "cast a VFX on");
            return true;
        }

        VfxOptions.Builder options = VfxOptions.builder();
        // The target is passed so that follow can bind to the same player the effect is played on.
        String problem = parseOptions(args, at, options, target);
        if (problem != null) {
            Reply.to(sender, problem + " The options are on the VFX docs page.");
            return true;
        }
        runtime.play(entry.get(), target.getLocation(), target, options.build());
        return true;
    }

    /**
     * Place a VFX somewhere in a world, cast by nobody. Coordinates take a leading {@code ~}, like
     * {@code /summon} and {@code /setblock} do: {@code ~} is where the caster is, {@code ~2} is two blocks
     * further along it, and a caster with no place of their own (the console) gets the world spawn.
     */
    private boolean castAt(CommandSender sender, VfxEntry entry, String[] args) {
        // Checked here, so a sender who only has the cast permission is refused before any
        // parsing.
        if (!sender.hasPermission(AT_PERMISSION)) {
            Reply.to(sender, "You need " + AT_PERMISSION + " to cast a VFX at a place.");
            return true;
        }
        // Six words are the minimum: cast, name, at, x, y and z.
        if (args.length < 6) {
            Reply.to(sender, "/rp cast <name> at <x> <y> <z> [world] [options]");
            return true;
        }
        Location here = placeOf(sender);
        int next = 6;
        World world;
        // An optional world name sits right after z; a word that reads as an option is left to
        // parseOptions instead.
        if (args.length > 6 && !looksLikeOption(args[6])) {
            world = Bukkit.getWorld(args[6]);
            if (world == null) {
                Reply.to(sender, "No world called " + args[6] + ".");
                return true;
            }
            next = 7;
        } else {
            // With no world given, the caster's own world is used, or the server's first loaded
            // world when the sender has no place.
            world = here != null ? here.getWorld() : Bukkit.getWorlds().get(0);
        }

        // Relative coordinates count from the caster only when the caster is in the chosen world;
        // otherwise they count from that world's spawn. From the console, "~ ~1 ~" therefore means
        // one block above spawn.
        Location base = here != null && here.getWorld() == world ? here : world.getSpawnLocation();
        Double x = coordinate(args[3], base.getX());
        Double y = coordinate(args[4], base.getY());
        Double z = coordinate(args[5], base.getZ());
        if (x == null || y == null || z == null) {
            Reply.to(sender, "The place is three numbers, each of them a number or ~ "
                    + "(~2 for two more): /rp cast <name> at <x> <y> <z>.");
            return true;
        }

        // Yaw is taken from the caster, or 0 without one, and pitch is always level.
        Location place = new Location(world, x, y, z, here != null ? here.getYaw() : 0f, 0f);
        VfxOptions.Builder options = VfxOptions.builder();
        // Passing true makes parseOptions refuse follow and only:caster, since a place cast has no
        // target player.
        String problem = parseOptions(args, next, options, null, true);
        if (problem != null) {
            Reply.to(sender, problem + " The options are on the VFX docs page.");
            return true;
        }
        // A null caster marks the effect as cast by nobody.
        runtime.play(entry, place, null, options.build());
        return true;
    }

    /** Where a command came from, as far as "here" means anything, looking through proxied senders. */
    private static Location placeOf(CommandSender sender) {
        // A proxied sender is unwrapped to the sender acting on its behalf, recursively, so an
        // execute-as style call uses that entity's position.
        if (sender instanceof ProxiedCommandSender proxied) {
            return placeOf(proxied.getCallee());
        }
        if (sender instanceof Entity entity) {
            return entity.getLocation();
        }
        if (sender instanceof BlockCommandSender block) {
            // The block's corner is moved to its centre.
            return block.getBlock().getLocation().add(0.5, 0.5, 0.5);
        }
        return null;
    }

    /**
     * One coordinate: {@code ~} is {@code base}, {@code ~2} is two further, a bare number is the number.
     * {@code null} for anything else, so a typo is refused rather than becoming zero-by-accident.
     */
    private static Double coordinate(String typed, double base) {
        // "~-2" gives base minus two, and "~x" gives null because its tail is not a number.
        if (typed.startsWith("~")) {
            if (typed.length() == 1) {
                return base;
            }
            Double n = number(typed.substring(1));
            return n == null ? null : base + n;
        }
        return number(typed);
    }

    /** Words that read as flags, plus every word with a colon, are options rather than a player's name. */
    private static final List<String> FLAGS = List.of("loop", "follow", "vary", "quiet");

    /**
     * Used only to suggest completions; parsing itself goes through the switch in parseOptions.
     */
    private static final List<String> OPTIONS = List.of(
            "loop", "loop:", "until:", "while:", "check:", "end:finish", "end:cut",
            "speed:", "scale:", "turn:", "offset:", "follow", "delay:", "vary", "seed:",
            "quiet", "volume:", "only:caster", "tag:");

    private static boolean looksLikeOption(String word) {
        // Lower-cased, so "Loop" and "QUIET" are also treated as options rather than player names.
        String w = word.toLowerCase(Locale.ROOT);
        return w.contains(":") || FLAGS.contains(w);
    }

    /**
     * Read the options into {@code out}, or return the reason it could not; {@code null} when all is well.
     *
     * <p>{@code until:} and {@code while:} take a condition, and so swallow everything after them: a condition
     * like {@code {arena_state} == ended} contains spaces, which split it into several arguments, so the rest
     * of the line is joined back together as the condition.
     *
     * <p>{@code only:caster} and {@code follow} are refused at a place, because there is no caster there.
     */
    static String parseOptions(String[] args, int from, VfxOptions.Builder out, Player target) {
        // The player form, where follow and only:caster are allowed.
        return parseOptions(args, from, out, target, false);
    }

    static String parseOptions(String[] args, int from, VfxOptions.Builder out, Player target, boolean atPlace) {
        for (int i = from; i < args.length; i++) {
            String word = args[i];
            int colon = word.indexOf(':');
            // Only the key is lower-cased; the value keeps its case, which matters for tags and
            // conditions.
            String key = (colon < 0 ? word : word.substring(0, colon)).toLowerCase(Locale.ROOT);
            String value = colon < 0 ? "" : word.substring(colon + 1);
            switch (key) {
                case "loop" -> {
                    // A bare "loop" repeats without a limit, "loop:3x" repeats three times, and
                    // any other value is read as a duration. Zero, whether as a count or as a
                    // time, is refused.
                    if (value.isEmpty()) {
                        out.loop();
                    } else if (value.toLowerCase(Locale.ROOT).endsWith("x")) {
                        Integer n = whole(value.substring(0, value.length() - 1));
                        if (n == null || n < 1) {
                            return "loop:" + value + " should be a count, like loop:3x.";
                        }
                        out.loopTimes(n);
                    } else {
                        OptionalLong t = Durations.ticks(value);
                        if (t.isEmpty() || t.getAsLong() == 0) {
                            return "loop:" + value + " should be a time (30s, 5m, 100t) or a count (3x).";
                        }
                        out.loopFor(t.getAsLong());
                    }
                }
                case "until", "while" -> {
                    // The joined text starts with this very word, so the first colon is the key's
                    // own. For example, "until:{arena_state}", "==", "ended" joins and cuts down
                    // to "{arena_state} == ended".
                    String condition = String.join(" ", Arrays.copyOfRange(args, i, args.length));
                    condition = condition.substring(condition.indexOf(':') + 1).trim();
                    if (condition.isEmpty()) {
                        return key + ": needs a condition, like " + key + ":{arena_state} == \"ended\".";
                    }
                    if (key.equals("until")) {
                        out.until(condition);
                    } else {
                        out.whileTrue(condition);
                    }
                    // Returns at once, because every later word was used up by the condition.
                    return null;
                }
                case "check" -> {
                    OptionalLong t = Durations.ticks(value);
                    if (t.isEmpty() || t.getAsLong() == 0) {
                        return "check:" + value + " should be a time, like check:10t.";
                    }
                    // Zero is refused, and the interval is capped at 1200 ticks, so the cast to
                    // int cannot overflow.
                    out.checkEvery((int) Math.min(1_200, t.getAsLong()));
                }
                case "end" -> {
                    if (value.equalsIgnoreCase("finish")) {
                        out.end(VfxOptions.End.FINISH);
                    } else if (value.equalsIgnoreCase("cut")) {
                        out.end(VfxOptions.End.CUT);
                    } else {
                        return "end: is finish or cut.";
                    }
                }
                // One parse serves all four keys. Any finite number passes here, negatives
                // included.
                case "speed", "scale", "turn", "volume" -> {
                    Double n = number(value);
                    if (n == null) {
                        return key + ":" + value + " should be a number.";
                    }
                    switch (key) {
                        case "speed" -> out.speed(n);
                        case "scale" -> out.scale(n);
                        case "turn" -> out.turn(n);
                        default -> out.volume(n);
                    }
                }
                case "offset" -> {
                    // left,up,ahead
                    String[] parts = value.split(",");
                    // Exactly three comma-separated parts are needed. Because split drops trailing
                    // empty parts, "0,1," has only two parts and is refused.
                    Double l = parts.length == 3 ? number(parts[0]) : null;
                    Double u = parts.length == 3 ? number(parts[1]) : null;
                    Double a = parts.length == 3 ? number(parts[2]) : null;
                    if (l == null || u == null || a == null) {
                        return "offset: is three numbers, left,up,ahead: offset:0,1,2.";
                    }
                    out.offset(l, u, a);
                }
                case "delay" -> {
                    OptionalLong t = Durations.ticks(value);
                    if (t.isEmpty()) {
                        return "delay:" + value + " should be a time, like delay:2s.";
                    }
                    // Unlike check, a zero delay is accepted. The delay is capped at 6000 ticks
                    // before the cast to int.
                    out.delay((int) Math.min(6_000, t.getAsLong()));
                }
                case "seed" -> {
                    // Values outside the int range fail to parse and are refused.
                    Integer n = whole(value);
                    if (n == null) {
                        return "seed:" + value + " should be a whole number.";
                    }
                    out.seed(n);
                }
                case "only" -> {
                    // The place test comes before the value test, so any only: at a place gets the
                    // no-player message.
                    if (atPlace) {
                        return "only:caster needs a player to cast it on; a cast at a place has none.";
                    }
                    if (!value.equalsIgnoreCase("caster")) {
                        return "only: is only:caster, for the player it is cast on alone.";
                    }
                    out.viewers(VfxOptions.Viewers.CASTER);
                }
                case "tag" -> {
                    // A name to stop the VFX by.
                    if (value.isBlank()) {
                        return "tag: needs a name, like tag:aura.";
                    }
                    // The tag keeps its case and is the name that "cast stop tag:<name>" later
                    // matches.
                    out.tag(value);
                }
                case "follow" -> {
                    // Cast at a place there is nobody to follow.
                    if (atPlace) {
                        return "follow needs a player to cast it on; a cast at a place has none.";
                    }
                    // follow binds to the cast's target. Any text after a colon is ignored here,
                    // as it is for vary and quiet.
                    out.follow(target);
                }
                case "vary" -> out.vary(true);
                case "quiet" -> out.sounds(false);
                default -> {
                    // This also catches a second bare word, such as a player name given where
                    // options were expected.
                    return "\"" + word + "\" is not an option.";
                }
            }
        }
        return null;
    }

    private static Integer whole(String s) {
        try {
            // Surrounding spaces are trimmed, and null stands for anything that is not an int.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            // Double.parseDouble accepts "NaN" and "Infinity", so non-finite results are turned
            // into null as well.
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean stop(CommandSender sender, String[] args) {
        // No third word, or "all", falls through to stopping every effect.
        if (args.length >= 3 && !args[2].equalsIgnoreCase("all")) {
            // tag:<name> stops every VFX cast with that tag.
            if (args[2].toLowerCase(Locale.ROOT).startsWith("tag:")) {
                // The name after "tag:" keeps its typed case, and the runtime returns how many
                // effects it ended.
                int n = runtime.stop(args[2].substring(4));
                Reply.to(sender, n == 0 ? "No VFX playing with that tag."
                        : "Ending " + Reply.plural(n, "VFX") + ".");
                return true;
            }
            Player target = Targets.of(sender, args[2]);
            if (target == null) {
                Reply.to(sender, "No player called " + args[2] + " is online.");
                return true;
            }
            // Ends the effects on that one player and reports their count.
            int n = runtime.stop(target);
            Reply.to(sender, n == 0 ? "No VFX playing on " + target.getName() + "."
                : "Ending " + Reply.plural(n, "VFX") + ".");
            return true;
        }
        int stopped = runtime.stopAll();
        Reply.to(sender, stopped == 0 ? "No VFX playing." : "Stopped " + Reply.plural(stopped, "VFX") + ".");
        return true;
    }

    /** Ticks to the seconds a person reads, to one place: half a second is {@code 0.5s}, two is {@code 2s}. */
    private static String seconds(int ticks) {
        // Uses 20 ticks per second, so 40 ticks gives exactly 2.0 and prints "2s", while 50 ticks
        // gives 2.5 and prints "2.5s".
        double s = ticks / 20.0;
        return (s == Math.floor(s) ? String.valueOf((int) s) : String.format(Locale.ROOT, "%.1f", s)) + "s";
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        // args.length is the number of words typed so far, counting the one still being completed,
        // which is always the last.
        if ("vfx".equals(sub) && args.length == 2) {
            return startingWith(List.of("presets"), args[1]);
        }
        if ("cast".equals(sub) && args.length == 2) {
            List<String> names = new ArrayList<>();
            names.add(STOP);
            for (ContentId id : catalogue.ids()) {
                names.add(id.toString());
            }
            return startingWith(names, args[1]);
        }
        if ("cast".equals(sub) && args.length == 3 && STOP.equalsIgnoreCase(args[1])) {
            List<String> out = new ArrayList<>(List.of("all", "tag:"));
            out.addAll(Targets.names(sender, "cast"));
            return startingWith(out, args[2]);
        }
        // At positions 4 to 6 only "~" is suggested, the world names join the options at position
        // 7, and only options are offered after that.
        if ("cast".equals(sub) && args.length >= 4 && AT.equalsIgnoreCase(args[2])) {
            // Coordinates first, then a world, then the same options as any other cast.
            if (args.length <= 6) {
                return startingWith(List.of("~"), args[args.length - 1]);
            }
            List<String> out = new ArrayList<>(OPTIONS);
            // At a place there is no player to follow or to show it to alone.
            out.removeAll(List.of("follow", "only:caster"));
            if (args.length == 7) {
                for (World world : Bukkit.getWorlds()) {
                    out.add(world.getName());
                }
            }
            return startingWith(out, args[args.length - 1]);
        }
        // The third word may be a player, at or an option, so all three are offered there; later
        // words get options only.
        if ("cast".equals(sub) && args.length >= 3 && !STOP.equalsIgnoreCase(args[1])) {
            List<String> out = new ArrayList<>(OPTIONS);
            if (args.length == 3) {
                out.addAll(Targets.names(sender, "cast"));
                // Offered only to senders allowed to cast at a place.
                if (sender.hasPermission(AT_PERMISSION)) {
                    out.add(AT);
                }
            }
            return startingWith(out, args[args.length - 1]);
        }
        return List.of();
    }

    private static List<String> startingWith(List<String> options, String typed) {
        // The filter ignores case, and an empty prefix keeps every choice.
        String prefix = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
