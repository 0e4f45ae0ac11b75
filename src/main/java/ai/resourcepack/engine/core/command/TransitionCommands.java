/*
 * Serves two commands: transitions lists the transitions the runtime knows, and transition plays
 * one on one or more players. play resolves the transition, reads the optional player and hold
 * words, resolves the targets, checks permission for every target before playing to any, then
 * plays to each and reports the players whose pack lacks it. The hold defaults to the transition's
 * own and is capped at MAX_HOLD. complete offers transition names, then player names or selectors,
 * then the default hold.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.TransitionInfo;
import ai.resourcepack.engine.core.transition.TransitionRuntime;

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

/** {@code /rp transitions} lists transitions; {@code /rp transition} plays one. */
public final class TransitionCommands implements Area {

  /**
   * Upper bound on a typed hold, in ticks: 1200 ticks is 60 seconds at the 20 ticks per second
   * that seconds() assumes.
   */
  private static final int MAX_HOLD = 1200;

  private final TransitionRuntime runtime;

  public TransitionCommands(TransitionRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  public String title() {
    return "Transitions";
  }

  @Override
  public List<Help> help() {
    return List.of(
        Help.of("transitions", "each transition this server can play"),
        Help.of("transition", "<name> [player] [holdTicks]", "cover a player's screen, hold, uncover it")
    );
  }

  @Override
  public boolean run(CommandSender sender, String sub, String[] args) {
    if ("transitions".equals(sub)) {
      return list(sender);
    }
    return play(sender, args);
  }

  private boolean list(CommandSender sender) {
    List<ContentId> ids = runtime.ids();
    if (ids.isEmpty()) {
      Reply.to(sender, "No transitions. Make one in Studio and sync or publish the pack.");
      return true;
    }
    Reply.heading(sender, "Transitions", Reply.plural(ids.size(), "transition") + ", play one with /rp transition <name>");
    for (ContentId id : ids) {
      // Ids without info are skipped, as in the effects list.
      runtime.info(id).ifPresent(info -> Reply.row(sender, id.toString(),
          info.name() + " \u00b7 " + seconds(info.inTicks()) + " in, " + seconds(info.holdTicks())
              + " hold, " + seconds(info.outTicks()) + " out"));
    }
    return true;
  }

  private boolean play(CommandSender sender, String[] args) {
    if (args.length < 2) {
      Reply.to(sender, "/rp transition <name> [player] [holdTicks]. /rp transitions lists them.");
      return true;
    }
    Optional<TransitionInfo> found = runtime.find(args[1]);
    if (found.isEmpty()) {
      Reply.to(sender, "No transition called " + args[1] + ". /rp transitions lists them.");
      return true;
    }
    TransitionInfo info = found.get();

    String who = null;
    String holdWord = null;
    // With four or more words, the third is always the player and the fourth the hold; later words
    // are ignored.
    if (args.length >= 4) {
      who = args[2];
      holdWord = args[3];
    } else if (args.length == 3) {
      // One extra word is either a hold or a player: a whole number that names no online
      // player is a hold, anything else is a player.
      if (isWhole(args[2]) && Bukkit.getPlayerExact(args[2]) == null) {
        holdWord = args[2];
      } else {
        who = args[2];
      }
    }

    // The transition's own hold applies unless a hold word was given.
    int hold = info.holdTicks();
    if (holdWord != null) {
      if (!isWhole(holdWord)) {
        Reply.to(sender, "The hold is a whole number of ticks, like 40.");
        return true;
      }
      // isWhole limits the word to six digits, so parseInt cannot overflow; a hold of 5000 becomes
      // 1200.
      hold = Math.min(MAX_HOLD, Integer.parseInt(holdWord));
    }

    List<Player> targets = targets(sender, who);
    if (targets.isEmpty()) {
      Reply.to(sender, who != null ? "No player matches " + who + "." : "/rp transition <name> <player>, from the console.");
      return true;
    }

    // A target the sender may not reach ends the command before anyone is played to.
    if (!targets.stream().allMatch(target -> Targets.permitted(sender, "transition", target))) {
      Targets.refuse(sender, "transition", "play a transition on");
      return true;
    }
    // Plays go on to the remaining targets after a failure, and names without the pack are
    // collected for a single reply.
    int played = 0;
    List<String> without = new ArrayList<>();
    for (Player target : targets) {
      // An empty result means the transition did not play for that player.
      if (runtime.play(target, info.id(), hold, null).isPresent()) {
        played++;
      } else {
        without.add(target.getName());
      }
    }
    if (!without.isEmpty()) {
      Reply.to(sender, String.join(", ", without)
          + (without.size() == 1 ? "'s pack does" : "'s packs do")
          + " not have " + info.id() + ": it plays only for players holding the pack it came in.");
    }
    // A sender who was the only target gets no confirmation.
    if (played > 0 && !(targets.size() == 1 && targets.get(0) == sender)) {
      Reply.to(sender, "Playing " + info.id() + " on " + Reply.plural(played, "player") + ".");
    }
    return true;
  }

  /**
   * The players a token names: a selector such as {@code @a} or {@code @p}, which falls back to
   * the sender when it matches no player, or otherwise a single player looked up by Targets.
   */
  private static List<Player> targets(CommandSender sender, String token) {
    if (token != null && token.startsWith("@")) {
      // A LinkedHashSet drops duplicates while keeping the order the selector returned.
      Set<Player> out = new LinkedHashSet<>();
      try {
        for (Entity found : Bukkit.selectEntities(sender, token)) {
          if (found instanceof Player player) {
            out.add(player);
          }
        }
      } catch (IllegalArgumentException invalidSelector) {
        // No targets, not a crash.
      }
      if (out.isEmpty() && sender instanceof Player self) {
        out.add(self);
      }
      return new ArrayList<>(out);
    }
    Player one = Targets.of(sender, token);
    return one == null ? List.of() : List.of(one);
  }

  /** A whole, non-negative number of at most six digits: nothing else parses as a hold. */
  private static boolean isWhole(String word) {
    // At most six digits, so any accepted word fits in an int.
    return word != null && !word.isEmpty() && word.length() <= 6
        && word.chars().allMatch(Character::isDigit);
  }

  private static String seconds(int ticks) {
    // 40 ticks is 2.0 seconds and reads as 2s; 30 ticks is 1.5 seconds and reads as 1.5s.
    double s = ticks / 20.0;
    return (s == Math.floor(s) ? String.valueOf((int) s) : String.format(Locale.ROOT, "%.1f", s)) + "s";
  }

  @Override
  public List<String> complete(CommandSender sender, String sub, String[] args) {
    if (!"transition".equals(sub)) {
      return List.of();
    }
    if (args.length == 2) {
      List<String> names = new ArrayList<>();
      for (ContentId id : runtime.ids()) {
        names.add(id.toString());
      }
      return startingWith(names, args[1]);
    }
    if (args.length == 3) {
      // Selectors are offered only to a sender who may target others.
      List<String> out = new ArrayList<>(Targets.names(sender, "transition"));
      if (Targets.mayTargetOthers(sender, "transition")) {
        // Only the two selectors listed here are suggested, although targets accepts any selector
        // Bukkit can parse.
        out.addAll(List.of("@a", "@p"));
      }
      return startingWith(out, args[2]);
    }
    if (args.length == 4) {
      // Suggests the transition's own hold.
      return runtime.find(args[1]).map(info -> List.of(String.valueOf(info.holdTicks())))
          .orElse(List.of());
    }
    return List.of();
  }

  private static List<String> startingWith(List<String> options, String typed) {
    // Same case-insensitive prefix rule as in the effects commands; an empty word keeps every
    // option.
    String prefix = typed.toLowerCase(Locale.ROOT);
    return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
  }
}
