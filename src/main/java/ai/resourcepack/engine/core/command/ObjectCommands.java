/*
 * Handles the object subcommands: it lists known 3D objects, places one, and drives a placed one
 * through states, sequences, moves, turns, resizes, seeds and removal. A call to run first handles
 * the listing, then checks that the runtime is supported, that the verb is known and that the
 * sender holds its permission. Spawn is sent off before any location is needed, since it can take
 * explicit coordinates. Every other verb resolves the sender's place through placeOf and picks a
 * target from runtime.near within REACH. The small helpers coordinate, ticks, ease and number
 * parse the typed arguments and fall back to defaults, so bad input never throws.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Easing;
import ai.resourcepack.engine.api.ShaderObjectInfo;
import ai.resourcepack.engine.core.object.Driven;
import ai.resourcepack.engine.core.object.ObjectRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * {@code /rp object} - putting a three-dimensional object down, turning it, and
 * playing its sequences.
 *
 * <p>From the console only spawn works, and only when it is given coordinates;
 * every other verb acts on the object nearest the sender.
 */
public final class ObjectCommands implements Area {

    /** How far from you a verb looks for the object to act on. */
    private static final double REACH = 64;

    /** The verbs of {@code /rp object}. */
    private static final List<String> VERBS = List.of(
            "spawn", "state", "replay", "play", "stop", "move", "turn", "size", "seed", "remove");

    /**
     * Supplies the catalogue of object definitions, the support check, lookups of nearby objects
     * and spawning; it is shared with complete so suggestions match what run would act on.
     */
    private final ObjectRuntime runtime;

    public ObjectCommands(ObjectRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public String title() {
        return "3D objects";
    }

    @Override
    public List<Help> help() {
        return List.of(
                Help.of("objects", "list the 3D objects, their states and sequences"),
                Help.of("object", "spawn <id> [size] [x y z]", "put one down"),
                Help.of("object", "state <state>", "the nearest one enters a state"),
                Help.of("object", "replay", "play its state again from the start"),
                Help.of("object", "play <sequence>", "run a sequence its file wrote"),
                Help.of("object", "stop", "stop its sequence and moves"),
                Help.of("object", "move <x> <y> <z> [ticks] [ease]", "move it; ~ is where it is"),
                Help.of("object", "turn <yaw> <pitch> <roll> [ticks] [ease]", "turn it; ~ adds"),
                Help.of("object", "size <blocks> [ticks] [ease]", "make it bigger or smaller"),
                Help.of("object", "seed <0-15>", "vary its look"),
                Help.of("object", "remove [all]", "take it away"));
    }

    @Override
    public List<String> signatures() {
        List<String> out = new ArrayList<>();
        out.add("objects");
        // Each verb gets its own "object <verb>" signature, after the plain "objects" listing.
        for (String verb : VERBS) out.add("object " + verb);
        return out;
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if ("objects".equals(sub)) return list(sender);

        // Only "objects" runs before this check, so the catalogue can still be browsed on a server
        // that cannot place objects.
        if (!runtime.supported()) {
            Reply.to(sender, "3D objects need Minecraft 1.21.4 or newer: an object is driven "
                    + "through its item's custom_model_data colour.");
            return true;
        }
        // args[0] is the subcommand itself, so a verb needs at least two entries.
        if (args.length < 2) {
            Reply.to(sender, "/rp object <" + String.join("|", VERBS) + "> ...");
            return true;
        }

        String verb = args[1].toLowerCase(Locale.ROOT);
        if (!VERBS.contains(verb)) {
            Reply.to(sender, "No object verb " + args[1] + ". One of: "
                    + String.join(", ", VERBS) + ".");
            return true;
        }
        // The permission node is built from the lowercased verb, e.g. "rpengine.object.move".
        if (!sender.hasPermission("rpengine.object." + verb)) {
            Reply.error(sender, "You need rpengine.object." + verb + " for that.");
            return true;
        }

        // spawn can name its place, so it is the one verb that also works from the console.
        if ("spawn".equals(verb)) return spawn(sender, args);

        // Null means the console; a command block or a proxied sender still yields a place.
        Location here = placeOf(sender);
        if (here == null) {
            Reply.to(sender, "From the console, only spawn works, with coordinates: "
                    + "/rp object spawn <id> <size> <x> <y> <z> [world]. "
                    + "A command block works for every verb.");
            return true;
        }

        // "remove all" is checked before the empty-list test, so with nothing in reach it just
        // reports zero objects removed.
        if ("remove".equals(verb) && args.length >= 3 && "all".equalsIgnoreCase(args[2])) {
            List<Driven> all = runtime.near(here, REACH);
            all.forEach(Driven::remove);
            Reply.to(sender, "Removed " + Reply.plural(all.size(), "object") + ".");
            return true;
        }

        // The code reads index 0 as the nearest, so runtime.near is relied on to return objects
        // nearest first.
        List<Driven> found = runtime.near(here, REACH);
        if (found.isEmpty()) {
            Reply.to(sender, "No 3D object within 64 blocks of you.");
            return true;
        }

        // For state and play, the nearest object that has the named state or
        // sequence is the one meant; otherwise the nearest one.
        Driven object = found.get(0);
        // If no candidate has the name, object stays the nearest one, and the verb below then
        // reports what that object does have.
        if (args.length >= 3 && ("state".equals(verb) || "play".equals(verb))) {
            for (Driven candidate : found) {
                // A state is matched through info().state() with the name as typed, while a
                // sequence name is lowercased before the lookup.
                boolean has = "state".equals(verb)
                        ? candidate.info().state(args[2]).isPresent()
                        : candidate.info().sequences().contains(args[2].toLowerCase(Locale.ROOT));
                if (has) {
                    object = candidate;
                    break;
                }
            }
        }

        switch (verb) {
            case "state" -> {
                if (args.length < 3) {
                    Reply.to(sender, "Its states: "
                            + String.join(", ", object.info().stateNames()) + ".");
                } else if (object.state(args[2])) {
                    Reply.to(sender, object.id() + " is " + object.state() + ".");
                } else {
                    Reply.to(sender, object.id() + " has no state " + args[2]
                            + ". It has: " + String.join(", ", object.info().stateNames()) + ".");
                }
            }
            case "replay" -> {
                object.replay();
                Reply.to(sender, "Playing " + object.state() + " again.");
            }
            case "play" -> {
                // A missing name and a failed play both end here and show the available sequences,
                // or a hint when there are none.
                if (args.length < 3 || !object.play(args[2])) {
                    Reply.to(sender, object.info().sequences().isEmpty()
                            ? object.id() + " has no sequences. Write some in "
                                    + "content/objects/ - see FORMAT.md."
                            : "Its sequences: " + String.join(", ", object.info().sequences()) + ".");
                } else {
                    Reply.to(sender, "Playing " + args[2] + ".");
                }
            }
            case "stop" -> {
                object.stop();
                Reply.to(sender, "Stopped.");
            }
            case "move" -> move(sender, object, args);
            case "turn" -> turn(sender, object, args);
            case "size" -> size(sender, object, args);
            case "seed" -> {
                // A typed seed is parsed and truncated, so "3.7" gives 3 and non-numeric text
                // keeps the current seed; with no argument the seed cycles, e.g. 15 becomes
                // (15+1)%16 = 0.
                object.seed(args.length >= 3 ? (int) number(args[2], object.seed())
                        : (object.seed() + 1) % 16);
                Reply.to(sender, "Seed " + object.seed() + ".");
            }
            // Every other verb has already been routed, so only remove reaches the default.
            default -> { // remove
                object.remove();
                Reply.to(sender, "Removed " + object.id() + ".");
            }
        }
        return true;
    }

    // ---- listing ---------------------------------------------------------------

    private boolean list(CommandSender sender) {
        // Copied into a list so the map's values can be checked for emptiness, counted and
        // iterated.
        List<ShaderObjectInfo> all = new ArrayList<>(runtime.catalogue().all().values());
        if (all.isEmpty()) {
            Reply.to(sender, "No 3D objects. Push a pack with one from Studio, "
                    + "or write one in content/objects/.");
            return true;
        }
        Reply.to(sender, Reply.plural(all.size(), "3D object") + ":");
        for (ShaderObjectInfo info : all) {
            Reply.to(sender, "  " + info.id() + " - " + info.size() + " blocks"
                    + (info.states().isEmpty() ? ""
                            : ", states " + String.join(", ", info.stateNames()))
                    + (info.sequences().isEmpty() ? ""
                            : ", sequences " + String.join(", ", info.sequences())));
        }
        // The listing still prints on an unsupported server, followed by this warning.
        if (!runtime.supported()) {
            Reply.to(sender, "This server cannot place them: 3D objects need 1.21.4 or newer.");
        }
        return true;
    }

    // ---- verbs -----------------------------------------------------------------

    private boolean spawn(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Reply.to(sender, "/rp object spawn <id> [size] [x y z] [world]");
            return true;
        }
        Optional<ShaderObjectInfo> info = runtime.catalogue().find(args[2]);
        if (info.isEmpty()) {
            Reply.to(sender, "No 3D object called " + args[2] + ". /rp objects lists them.");
            return true;
        }
        // A size that does not parse falls back to the object's own size.
        double size = args.length >= 4 ? number(args[3], info.get().size()) : info.get().size();

        Location here = placeOf(sender);
        Location at;
        // Seven args means id plus x y z at indexes 4 to 6; an eighth names the world, otherwise
        // the sender's world or the first loaded world is used.
        if (args.length >= 7) {
            World world = args.length >= 8 ? Bukkit.getWorld(args[7])
                    : here != null ? here.getWorld() : Bukkit.getWorlds().get(0);
            if (world == null) {
                Reply.to(sender, "No world called " + args[7] + ".");
                return true;
            }
            // "~" coordinates are relative to the sender's place, or to the world spawn from the
            // console.
            Location base = here != null ? here : world.getSpawnLocation();
            at = new Location(world,
                    coordinate(args[4], base.getX()),
                    coordinate(args[5], base.getY()),
                    coordinate(args[6], base.getZ()));
        } else if (sender instanceof Player player) {
            // Put it in front of you at eye height, further away the bigger it is.
            Location eye = player.getEyeLocation();
            // Only the horizontal part of the look direction is kept; looking straight up or down
            // leaves it near zero, so +z is used instead of normalizing a zero vector.
            Vector ahead = eye.getDirection().setY(0);
            if (ahead.lengthSquared() < 1.0e-6) ahead = new Vector(0, 0, 1);
            // Distance grows with size but never drops below 3: size 4 gives 4*0.75+2 = 5 blocks,
            // while size 1 gives 2.75, raised to 3.
            at = eye.clone().add(ahead.normalize().multiply(Math.max(3, size * 0.75 + 2)));
        } else if (here != null) {
            // A sender with a place but no eyes, such as a command block, gets the object above
            // it; size 2 puts it 2/2+1 = 2 blocks up.
            at = here.clone().add(0, size / 2 + 1, 0);
        } else {
            Reply.to(sender, "From the console: /rp object spawn <id> <size> <x> <y> <z> [world]");
            return true;
        }

        // An empty result is reported as a failure to place, with no further detail.
        Optional<Driven> spawned = runtime.spawn(at, info.get(), size);
        Reply.to(sender, spawned.isPresent()
                ? "Put down " + info.get().id() + "." + (info.get().states().isEmpty()
                        ? ""
                        : " States: " + String.join(", ", info.get().stateNames()) + ".")
                : "Could not put one down here.");
        return true;
    }

    private boolean move(CommandSender sender, Driven object, String[] args) {
        if (args.length < 5) {
            Reply.to(sender, "/rp object move <x> <y> <z> [ticks] [ease]");
            return true;
        }
        // Coordinates are resolved against the object's current location, and the move stays in
        // the object's world.
        Location from = object.location();
        Location to = new Location(from.getWorld(),
                coordinate(args[2], from.getX()),
                coordinate(args[3], from.getY()),
                coordinate(args[4], from.getZ()));
        object.moveTo(to, ticks(args, 5), ease(args, 6));
        return true;
    }

    private boolean turn(CommandSender sender, Driven object, String[] args) {
        if (args.length < 5) {
            Reply.to(sender, "/rp object turn <yaw> <pitch> <roll> [ticks] [ease]");
            return true;
        }
        // Typed angles come in yaw, pitch, roll order at args 2 to 4; each is resolved by
        // coordinate against the slot of rotation() it is paired with here, so "~15" adds 15 to
        // that slot.
        float[] now = object.rotation();
        object.turnTo(
                (float) coordinate(args[3], now[1]),
                (float) coordinate(args[2], now[0]),
                (float) coordinate(args[4], now[2]),
                ticks(args, 5), ease(args, 6));
        return true;
    }

    private boolean size(CommandSender sender, Driven object, String[] args) {
        if (args.length < 3) {
            Reply.to(sender, "/rp object size <blocks> [ticks] [ease]");
            return true;
        }
        // "~" resizes relative to the current size, e.g. "~-1" on a 3-block object gives 2.
        object.resize(coordinate(args[2], object.size()), ticks(args, 3), ease(args, 4));
        return true;
    }

    // ---- argument helpers ------------------------------------------------------

    /** Where the sender stands, or the centre of its command block. Null from the console. */
    private static Location placeOf(CommandSender sender) {
        // A proxied sender (as from /execute as) is resolved to its callee, recursively.
        if (sender instanceof ProxiedCommandSender proxied) return placeOf(proxied.getCallee());
        if (sender instanceof Entity entity) return entity.getLocation();
        if (sender instanceof BlockCommandSender block) {
            return block.getBlock().getLocation().add(0.5, 0.5, 0.5);
        }
        return null;
    }

    /** A number: absolute, or {@code ~} relative to the current value. */
    private static double coordinate(String typed, double base) {
        // "~" alone keeps base, "~5" gives base+5, and "~x" gives base+0; a plain "10" gives 10,
        // and unparsable text keeps base.
        if (typed.startsWith("~")) return base + (typed.length() == 1 ? 0 : number(typed.substring(1), 0));
        return number(typed, base);
    }

    /** Whole ticks, or seconds as {@code 2.5s}; nothing is 0. */
    private static int ticks(String[] args, int at) {
        // Missing timing is 0 ticks, which is passed straight to the move, turn or resize call.
        if (args.length <= at) return 0;
        String typed = args[at].toLowerCase(Locale.ROOT);
        // Lowercasing lets both "2.5s" and "2.5S" read as seconds: 2.5*20 = 50 ticks. Plain
        // numbers are truncated, so "1.5" gives 1, and bad text gives 0.
        return typed.endsWith("s")
                ? (int) Math.round(number(typed.substring(0, typed.length() - 1), 0) * 20)
                : (int) number(typed, 0);
    }

    /** The curve word, or {@code in-out} when it is missing or unknown. */
    private static Easing ease(String[] args, int at) {
        return args.length <= at ? Easing.IN_OUT : Easing.of(args[at]).orElse(Easing.IN_OUT);
    }

    /**
     * Surrounding whitespace is trimmed before parsing, and any NumberFormatException yields the
     * fallback.
     */
    private static double number(String typed, double fallback) {
        try {
            return Double.parseDouble(typed.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        if (!"object".equals(sub)) return List.of();
        if (args.length == 2) return Completions.matching(args[1], VERBS);

        String verb = args[1].toLowerCase(Locale.ROOT);
        if (args.length == 3 && "spawn".equals(verb)) {
            List<ContentId> ids = new ArrayList<>(runtime.catalogue().all().keySet());
            return Completions.matchingIds(args[2], ids);
        }

        // What the verb then asks for is a property of the object being driven, and
        // an object is found by where a player is standing.
        Location at = sender instanceof Player player ? player.getLocation() : null;
        // Non-players get no object-based suggestions, since only a player's location is used
        // here.
        List<Driven> near = at == null ? List.of() : runtime.near(at, REACH);
        if (args.length == 3 && !near.isEmpty()) {
            // Suggestions come from the nearest object only, even though run may pick a farther
            // one that has the typed name.
            ShaderObjectInfo info = near.get(0).info();
            if ("state".equals(verb)) return Completions.matching(args[2], info.stateNames());
            if ("play".equals(verb)) return Completions.matching(args[2], info.sequences());
        }
        if (args.length == 3 && "remove".equals(verb)) return Completions.matching(args[2], "all");

        // An easing is a word, not a coordinate - point the client at it.
        int easeAt = "move".equals(verb) || "turn".equals(verb) ? 6
                : "size".equals(verb) ? 4 : -1;
        if (args.length == easeAt + 1) {
            List<String> names = new ArrayList<>();
            for (Easing easing : Easing.values()) names.add(easing.key());
            return Completions.matching(args[easeAt], names);
        }
        return List.of();
    }
}
