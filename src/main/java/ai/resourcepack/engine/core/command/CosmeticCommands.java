/*
 * Runs the cosmetic subcommand and its tab completion. run picks a verb from args[1] and hands off
 * to listing, wearing, removing or toggling self view, but first answers with the unsupported
 * reason whenever one was given. Wearing and removing both resolve a target player, check that the
 * sender may act on them, change state through the shared Cosmetics store, then message the wearer
 * and, if different, the sender. WornArmour holds each player's self-view switch, which self flips
 * and wear reads to decide whether to add a hint.
 */
package ai.resourcepack.engine.core.command;

import ai.resourcepack.engine.core.armor3d.WornArmour;
import ai.resourcepack.engine.core.cosmetic.Cosmetic;
import ai.resourcepack.engine.core.cosmetic.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Put on and take off cosmetics. */
public final class CosmeticCommands implements Area {

    private final Cosmetics cosmetics;
    /**
     * Source of the per-player self-view state, toggled by self and read by wear.
     */
    private final WornArmour worn;
    /** Why cosmetics can't be used here, or null when they can; every command answers with it. */
    private final String unsupported;

    /**
     * Passing a null unsupported reason enables every verb; any non-null text blocks all of them.
     */
    public CosmeticCommands(Cosmetics cosmetics, WornArmour worn, String unsupported) {
        this.cosmetics = cosmetics;
        this.worn = worn;
        this.unsupported = unsupported;
    }

    @Override public String title() { return "Cosmetics"; }

    @Override public List<Help> help() {
        return List.of(
            Help.of("cosmetic", "list the cosmetics you can wear"),
            Help.of("cosmetic", "wear <cosmetic> [player]", "put one on, in its slot"),
            Help.of("cosmetic", "remove <slot|all> [player]", "take one off"),
            Help.of("cosmetic", "self", "see your own, in F5"));
    }

    @Override public List<String> signatures() {
        return List.of("cosmetic", "cosmetic wear <cosmetic>", "cosmetic remove <slot>",
            "cosmetic self");
    }

    @Override
    public boolean run(CommandSender sender, String sub, String[] args) {
        if (unsupported != null) {
            Reply.error(sender, unsupported);
            return true;
        }
        // A missing verb falls back to the listing, and so does any unknown verb through the
        // default branch, so "cosmetic foo" lists cosmetics.
        String verb = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        return switch (verb) {
            case "wear" -> wear(sender, args);
            // "off" is accepted as an alias here but is not offered by complete.
            case "remove", "off" -> remove(sender, args);
            case "self" -> self(sender);
            default -> list(sender);
        };
    }

    @Override
    public List<String> complete(CommandSender sender, String sub, String[] args) {
        // Suggestions depend on how many arguments are typed so far: the verb at two, a cosmetic
        // or slot at three, a player name at four.
        if (args.length == 2) return Completions.matching(args[1], "wear", "remove", "self", "list");
        if (args.length == 3 && args[1].equalsIgnoreCase("wear")) {
            // Staff are offered every cosmetic; others only the ones they may wear.
            List<String> ids = new ArrayList<>();
            boolean staff = Targets.mayTargetOthers(sender, "cosmetic");
            for (Cosmetic cosmetic : cosmetics.all().values()) {
                if (!staff && !Cosmetics.mayWear(sender, cosmetic)) continue;
                ids.add(cosmetic.id());
            }
            return Completions.matching(args[2], ids);
        }
        // A player is offered "all" plus the slots they currently fill; a console has no worn map,
        // so it gets every distinct slot across all cosmetics, with the contains check skipping
        // repeats.
        if (args.length == 3 && args[1].equalsIgnoreCase("remove")) {
            List<String> slots = new ArrayList<>();
            slots.add("all");
            if (sender instanceof Player player) {
                slots.addAll(cosmetics.worn(player).keySet());
            } else {
                for (Cosmetic cosmetic : cosmetics.all().values()) {
                    if (!slots.contains(cosmetic.slot())) slots.add(cosmetic.slot());
                }
            }
            return Completions.matching(args[2], slots);
        }
        // This branch ignores the verb, so player names are offered in fourth position after any
        // verb.
        if (args.length == 4) {
            return Completions.matching(args[3], Targets.names(sender, "cosmetic"));
        }
        return List.of();
    }

    private boolean list(CommandSender sender) {
        boolean staff = Targets.mayTargetOthers(sender, "cosmetic");
        List<Cosmetic> shown = new ArrayList<>();
        for (Cosmetic cosmetic : cosmetics.all().values()) {
            if (!staff && !Cosmetics.mayWear(sender, cosmetic)) continue;
            shown.add(cosmetic);
        }
        // The whole registry is checked for emptiness separately from the filtered list, so a
        // server with no cosmetics gets the setup hint instead of the "you don't have any"
        // message.
        if (cosmetics.all().isEmpty()) {
            Reply.note(sender, "No cosmetics yet. Add one to a content folder's cosmetics/.");
            return true;
        }
        if (shown.isEmpty()) {
            Reply.note(sender, "You don't have any cosmetics to wear yet.");
            return true;
        }
        // The worn map goes from slot to cosmetic id; a console gets an empty map, so no row is
        // marked as worn.
        Map<String, String> on = sender instanceof Player player
            ? cosmetics.worn(player) : Map.of();
        Reply.heading(sender, "Cosmetics", Reply.plural(shown.size(), "cosmetic"));
        for (Cosmetic cosmetic : shown) {
            // A cosmetic counts as worn only when its own slot maps to its own id. For example,
            // head to "crown" marks "crown" but not another head cosmetic.
            boolean wearing = cosmetic.id().equals(on.get(cosmetic.slot()));
            Reply.row(sender, cosmetic.id(),
                cosmetic.name() + " (" + cosmetic.slot() + ")" + (wearing ? ", wearing" : ""));
        }
        return true;
    }

    private boolean wear(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Reply.error(sender, "Which one? /rp cosmetic wear <cosmetic> [player]");
            return true;
        }
        Cosmetic cosmetic = cosmetics.find(args[2]);
        if (cosmetic == null) {
            Reply.error(sender, "No cosmetic called " + Reply.accent(args[2])
                + ". /rp cosmetic lists them.");
            return true;
        }
        // With no name given, a null result means no player could be chosen, so the sender is
        // asked to name one.
        Player player = Targets.of(sender, args.length >= 4 ? args[3] : null);
        if (player == null) {
            Reply.error(sender, args.length >= 4 ? "Nobody called " + args[3] + " is online."
                : "Name a player.");
            return true;
        }
        if (!Targets.permitted(sender, "cosmetic", player)) {
            Targets.refuse(sender, "cosmetic", "dress");
            return true;
        }
        // Ownership is checked only when the target is the sender; dressing someone else needs
        // just the earlier targeting permission.
        boolean self = sender instanceof Player acting && acting.getUniqueId().equals(player.getUniqueId());
        if (self && !Cosmetics.mayWear(sender, cosmetic)) {
            Reply.error(sender, "You don't have " + Reply.accent(cosmetic.name()) + ".");
            return true;
        }
        String was = cosmetics.wear(player, cosmetic);
        // wear returns the id that was in that slot before, or null. Putting on the same cosmetic
        // again returns its own id, so no "instead of" is added.
        Cosmetic replaced = was != null && !was.equals(cosmetic.id()) ? cosmetics.find(was) : null;
        Reply.to(player, "You're wearing " + Reply.accent(cosmetic.name())
            + (replaced != null ? " instead of " + replaced.name() : "") + ".");
        // The wearer doesn't see their own cosmetics unless they turned self view on.
        if (!worn.showsSelf(player)) {
            Reply.note(player, "Everyone else sees it. /rp cosmetic self shows it to you too, in F5.");
        }
        // Identity comparison: when the sender dressed themselves, the wearer message above
        // already covers them.
        if (sender != player) {
            Reply.to(sender, "Dressed " + player.getName() + " in " + cosmetic.name() + ".");
        }
        return true;
    }

    private boolean remove(CommandSender sender, String[] args) {
        if (args.length < 3) {
            Reply.error(sender, "Which slot? /rp cosmetic remove <slot|all> [player]");
            return true;
        }
        Player player = Targets.of(sender, args.length >= 4 ? args[3] : null);
        if (player == null) {
            Reply.error(sender, args.length >= 4 ? "Nobody called " + args[3] + " is online."
                : "Name a player.");
            return true;
        }
        if (!Targets.permitted(sender, "cosmetic", player)) {
            Targets.refuse(sender, "cosmetic", "undress");
            return true;
        }
        // The slot is lowercased before matching, and "all" clears every slot at once.
        String which = args[2].toLowerCase(Locale.ROOT);
        List<String> gone = which.equals("all") ? cosmetics.clear(player)
            : listOf(cosmetics.remove(player, which));
        if (gone.isEmpty()) {
            Reply.note(sender, (sender == player
                ? "You have" : player.getName() + " has") + " nothing on in "
                + Reply.accent(which) + ".");
            return true;
        }
        List<String> names = new ArrayList<>();
        for (String id : gone) {
            Cosmetic cosmetic = cosmetics.find(id);
            // An id that no longer resolves to a cosmetic is shown as the raw id.
            names.add(cosmetic == null ? id : cosmetic.name());
        }
        Reply.to(player, "Took off " + String.join(", ", names) + ".");
        if (sender != player) {
            Reply.to(sender, "Took " + String.join(", ", names) + " off " + player.getName() + ".");
        }
        return true;
    }

    private static List<String> listOf(String id) {
        return id == null ? List.of() : List.of(id);
    }

    private boolean self(CommandSender sender) {
        if (!(sender instanceof Player)) {
            Reply.error(sender, "Only a player has a self to see.");
            return true;
        }
        // toggleSelf returns the new state, where true means the player now sees their own
        // cosmetics.
        boolean now = worn.toggleSelf((Player) sender);
        Reply.to(sender, now
            ? "You'll see your own cosmetics and 3D armour now, in F5. /rp cosmetic self hides them again."
            : "Your own cosmetics and 3D armour are hidden from you again. Everyone else still sees them.");
        return true;
    }
}
