/*
 * Handles the spawner subcommand, where args[1] is the verb and args[2] onward are its words. run
 * checks the word count, then the verb against VERBS, then the permission rpengine.spawner.<verb>,
 * and only then acts. create has its own method; remove, set and info are handled inline, and list
 * is what remains once the others have returned. Spawners and CustomEntities hold all the state,
 * so this class only parses words and formats replies. complete suggests a word for each position
 * in the same layout.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.core.entity.CustomEntities;
import ai.resourcepack.engine.core.entity.Spawners;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/** {@code /rp spawner …}: create, tune, list and remove custom mob spawners. */
public final class SpawnerCommands implements Area {
  /**
   * Feeds the usage text, verb validation, signatures and completion alike, so a verb added here
   * also needs a branch in run or it falls through to the list output.
   */
  static final List<String> VERBS = List.of("create", "remove", "set", "list", "info");
  /**
   * Shown only in usage and completion; spawners.set decides which keys and values are accepted.
   */
  private static final List<String> SETTINGS =
      List.of("mob", "cooldown", "warmup", "max-mobs", "mobs-per-spawn", "radius", "activation-range",
              "leash-range", "heal-on-leash", "level");

  private final Spawners spawners;
  private final CustomEntities creatures;

  public SpawnerCommands(Spawners spawners, CustomEntities creatures) {
    this.spawners = spawners;
    this.creatures = creatures;
  }

  @Override
  public String title() {
    return "Mob spawners";
  }

  @Override
  public List<Help> help() {
    return List.of(Help.of("spawner", "create <name> <mob> [x y z]",
                        "make one"),
        Help.of("spawner", "set <name> <key> <value>", "tune it"),
        Help.of("spawner", "remove <name>", "take one away"),
        Help.of("spawner", "list", "every spawner"),
        Help.of("spawner", "info <name>", "its settings"));
  }

  @Override
  public List<String> signatures() {
    List<String> out = new ArrayList<>();
    for (String verb : VERBS) {
      out.add("spawner " + verb);
    }
    return out;
  }

  @Override
  @SuppressWarnings("checkstyle:NestedIfDepth")
  public boolean run(CommandSender sender, String sub, String[] args) {
    // Fewer than two words means no verb was given.
    if (args.length < 2) {
      Reply.to(sender, "/rp spawner <" + String.join("|", VERBS) + "> ...");
      return true;
    }
    // Lowercased with Locale.ROOT so matching and the permission node do not depend on the server
    // locale; replies still echo the word as typed.
    String verb = args[1].toLowerCase(Locale.ROOT);
    if (!VERBS.contains(verb)) {
      Reply.to(sender, "No spawner verb " + args[1] + ". One of: " + String.join(", ", VERBS) + ".");
      return true;
    }
    // The node is built only after the verb is known, so it is always one of the five verb nodes.
    if (!sender.hasPermission("rpengine.spawner." + verb)) {
      Reply.error(sender, "You need rpengine.spawner." + verb + " for that.");
      return true;
    }
    // Only create is dispatched here; every other verb falls through to the if chain below.
    switch (verb) {
      case "create":
        return create(sender, args);
      default:
    }
    if ("remove".equals(verb)) {
      if (args.length < 3) {
        Reply.to(sender, "/rp spawner remove <name>");
      } else if (spawners.remove(args[2])) {
        Reply.to(sender, "Removed spawner " + args[2] + ". Its mobs are still standing.");
      } else {
        Reply.to(sender, spawners.get(args[2]).isPresent()
            ? args[2] + " is a content pack's spawner; remove it from its file." : "No spawner " + args[2] + ".");
      }
      return true;
    }
    if ("set".equals(verb)) {
      if (args.length < 5) {
        Reply.to(sender, "/rp spawner set <name> <" + String.join("|", SETTINGS) + "> <value>");
        return true;
      }
      // set returns null on success and otherwise the message to show, so the confirmation echoes
      // the key and value exactly as typed.
      String problem = spawners.set(args[2], args[3], args[4]);
      Reply.to(sender, problem == null ? "Spawner " + args[2] + ": " + args[3] + " is " + args[4] + "." : problem);
      return true;
    }
    if ("info".equals(verb)) {
      if (args.length < 3) {
        Reply.to(sender, "/rp spawner info <name>");
        return true;
      }
      Optional<Spawners.Spawner> found = spawners.get(args[2]);
      if (found.isEmpty()) {
        Reply.to(sender, "No spawner " + args[2] + ".");
        return true;
      }
      Spawners.Spawner s = found.get();
      // A spawner with saved false is labelled as coming from a content pack, and the warm-up,
      // leash and level parts appear only when above zero; for example, a cooldown of 30.0 reads
      // as 30s and one of 2.5 as 2.5s.
      Reply.to(sender, s + (s.saved ? "" : ", from a content pack") + ": " + s.alive() + "/" + s.maxMobs
          + " alive, " + s.perSpawn + " every " + trim(s.cooldown) + "s"
          + (s.warmup > 0 ? " after " + trim(s.warmup) + "s warm-up" : "")
          + ", radius " + trim(s.radius) + ", active within " + trim(s.activationRange)
          + (s.leashRange > 0 ? ", leash " + trim(s.leashRange) + (s.healOnLeash ? " (heals)" : "") : "")
          + (s.level > 0 ? ", level " + s.level : "") + ".");
      return true;
    }
    // Reached only for list, since every other verb has already returned.
    if (spawners.all().isEmpty()) {
      Reply.to(sender, "No spawners. /rp spawner create <name> <mob> makes one where you stand.");
      return true;
    }
    List<String> lines = new ArrayList<>();
    // Sorted by id so the listing has a stable order whatever order all() returns.
    spawners.all().values().stream().sorted((a, b) -> a.id.compareTo(b.id)).forEach(one ->
        lines.add(one.id + " (" + one.mob + ", " + one.alive() + "/" + one.maxMobs + ")"));
    Reply.to(sender, Reply.plural(lines.size(), "spawner") + ": " + String.join(", ", lines));
    return true;
  }

  private boolean create(CommandSender sender, String[] args) {
    if (args.length < 4) {
      Reply.to(sender, "/rp spawner create <name> <mob> [x y z [world]]");
      return true;
    }
    String name = args[2].toLowerCase(Locale.ROOT);
    // After lowercasing, the name must be 1 to 48 characters from a-z, 0-9, underscore, dot and
    // hyphen.
    if (!name.matches("[a-z0-9_.-]{1,48}")) {
      Reply.to(sender, "A spawner's name is letters, digits, _ . and -.");
      return true;
    }
    Optional<ContentId> mob = ContentId.parse(args[3]);
    // The mob must both parse as a ContentId and be known to CustomEntities.
    if (mob.isEmpty() || creatures.info(mob.get()).isEmpty()) {
      Reply.to(sender, "No custom mob " + args[3] + ".");
      return true;
    }
    Location at = null;
    // Coordinates count only when all three of x, y and z are present.
    if (args.length >= 7) {
      try {
        // An eighth word names the world; an unknown name gives null and takes the same fallback
        // as no name.
        World world = args.length > 7 ? Bukkit.getWorld(args[7]) : null;
        if (world == null) {
          // The fallback is the sender's world for an entity or command block, and otherwise the
          // first world Bukkit lists.
          world = sender instanceof Entity ? ((Entity) sender).getWorld()
              : sender instanceof BlockCommandSender ? ((BlockCommandSender) sender).getBlock().getWorld()
              : Bukkit.getWorlds().get(0);
        }
        at = new Location(world, Double.parseDouble(args[4]), Double.parseDouble(args[5]), Double.parseDouble(args[6]));
      } catch (NumberFormatException e) {
        Reply.to(sender, "The place is three numbers: x y z.");
        return true;
      }
    } else if (sender instanceof Entity) {
      at = ((Entity) sender).getLocation();
    } else if (sender instanceof BlockCommandSender) {
      // A command block places the spawner one block above itself.
      at = ((BlockCommandSender) sender).getBlock().getLocation().add(0, 1, 0);
    }
    // Still null only for a sender that is neither an entity nor a block and gave no coordinates,
    // such as the console.
    if (at == null) {
      Reply.to(sender, "From the console: /rp spawner create <name> <mob> <x> <y> <z> [world]");
      return true;
    }
    // A false result means the name is already taken.
    if (!spawners.create(name, mob.get().toString(), at)) {
      Reply.to(sender, "There is a spawner called " + name + " already.");
      return true;
    }
    Reply.to(sender, "Spawner " + name + " keeps one " + mob.get() + " here. Change it with /rp spawner set "
        + name + " max-mobs 3, cooldown, radius, leash-range...");
    return true;
  }

  @Override
  public List<String> complete(CommandSender sender, String sub, String[] args) {
    if (args.length == 2) {
      return Completions.matching(args[1], VERBS);
    }
    String verb = args[1].toLowerCase(Locale.ROOT);
    if (args.length == 3 && (verb.equals("remove") || verb.equals("set") || verb.equals("info"))) {
      return Completions.matching(args[2], new ArrayList<>(spawners.all().keySet()));
    }
    if (args.length == 4 && verb.equals("create")) {
      return Completions.matchingIds(args[3], creatures.ids());
    }
    if (args.length == 4 && verb.equals("set")) {
      return Completions.matching(args[3], SETTINGS);
    }
    return List.of();
  }

  /** A whole value reads without a decimal point; any other reads as itself. */
  private static String trim(double value) {
    // Compares against Math.rint to drop a trailing .0, so 3.0 reads as 3 and 2.5 stays 2.5.
    return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
  }

}
