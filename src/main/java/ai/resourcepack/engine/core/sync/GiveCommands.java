/*
 * Decides whether a command string may be given to a named player, returning a refusal reason or
 * empty when it is allowed. refusal first rejects blank input and control characters, then strips
 * one leading slash, splits on single spaces and dispatches on the lowercased first word. Each
 * allowed root has its own shape check: give, tellraw, item replace, execute-then-summon, bare
 * summon and the engine roots. Most branches end in targetsPlayer, and summon also vets the entity
 * type. Everything is static and keeps no state.
 */
package ai.resourcepack.engine.core.sync;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whitelist of commands a Studio import is allowed to give a player, and the one predicate that
 * decides it, kept apart from the code that runs the result so that the allowed set can be read in
 * one place and tested without a server.
 */
public final class GiveCommands {

    private GiveCommands() {}

    /** Engine subcommands that take a content id and a target. */
    private static final Set<String> RP_SUBCOMMANDS = Set.of("dialog", "screen", "hud", "shader", "sound",
            "egg", "cast", "transition");
    /**
     * First words routed to engine(); root is lowercased before the lookup, so "RPE" also matches.
     */
    private static final Set<String> RP_ROOTS = Set.of("rp", "rpe", "rpengine");

    /** The only entity types a summon may create. */
    private static final Set<String> SUMMONABLE = Set.of("text_display", "item_display",
            "minecraft:text_display", "minecraft:item_display");

    /**
     * Matched case-sensitively against the slash-stripped body, so "EXECUTE as ..." reaches this
     * branch through the lowercased root but is refused here. Group 1 is the executor selector and
     * group 2 the summon command handed to summon().
     */
    private static final Pattern EXECUTE_SUMMON = Pattern.compile(
            "^execute as (\\S+) at @s rotated ~ 0 run (summon .*)$", Pattern.DOTALL);
    /**
     * Requires namespace:path, so "pack:hats/red" passes and "red" fails for lack of a colon.
     */
    private static final Pattern CONTENT_ID = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$",
            Pattern.CASE_INSENSITIVE);
    /**
     * One word with no colon; the lookahead refuses exactly "stop" in any case, while "stopped"
     * passes.
     */
    private static final Pattern EMOTE_ID = Pattern.compile("^(?!stop$)[a-z0-9_-]+$", Pattern.CASE_INSENSITIVE);

    /**
     * May this command be given to {@code player}?
     *
     * @return the reason for refusing, or empty when it is allowed
     */
    public static Optional<String> refusal(String command, String player) {
        if (command == null || command.isBlank()) {
            return Optional.of("empty");
        }
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // Rejects everything below space plus DEL, including tab and newline, so the space
            // split below is the only word separator the later checks see.
            if (c < 0x20 || c == 0x7F) {
                return Optional.of("control character");
            }
        }
        String body = command.startsWith("/") ? command.substring(1) : command;
        // Splits on single spaces only, so a doubled space yields an empty word that shifts
        // positions: "give  Steve x" makes words[1] empty, and that empty word is then checked as
        // the target.
        String[] words = body.split(" ");
        String root = words[0].toLowerCase(Locale.ROOT);
        switch (root) {
            case "give", "tellraw" -> {
                // Only the target word is inspected; the item or JSON after it is not checked.
                if (words.length < 3) {
                    return Optional.of("too short");
                }
                return targetsPlayer(words[1], player) ? Optional.empty()
                        : Optional.of("target '" + words[1] + "' is not the addressed player");
            }
            case "item" -> {
                // item replace entity <player> <slot> with <item> [count].
                if (words.length >= 7 && words[1].equalsIgnoreCase("replace") && words[2].equalsIgnoreCase("entity")
                        && words[5].equalsIgnoreCase("with")) {
                    return targetsPlayer(words[3], player) ? Optional.empty()
                            : Optional.of("target '" + words[3] + "' is not the addressed player");
                }
                return Optional.of("not an item replace on a player");
            }
            case "execute" -> {
                Matcher matcher = EXECUTE_SUMMON.matcher(body);
                if (!matcher.matches()) {
                    return Optional.of("execute is only allowed to place a shader object");
                }
                if (!targetsPlayer(matcher.group(1), player)) {
                    return Optional.of("target '" + matcher.group(1) + "' is not the addressed player");
                }
                // The target check runs first; the inner summon must then pass the same type and
                // passengers checks as a bare summon.
                return summon(matcher.group(2));
            }
            case "summon" -> {
                return summon(body);
            }
            default -> {
                if (RP_ROOTS.contains(root)) {
                    return engine(words, player);
                }
                return Optional.of("command '" + words[0] + "' is not one Studio sends");
            }
        }
    }

    private static Optional<String> summon(String command) {
        // A limit of 6 keeps any trailing NBT, spaces included, in one final word. Five words,
        // summon, type, x, y and z, are the minimum.
        String[] words = command.split(" ", 6);
        if (words.length < 5) {
            return Optional.of("summon too short");
        }
        if (!SUMMONABLE.contains(words[1].toLowerCase(Locale.ROOT))) {
            return Optional.of("summon of '" + words[1] + "' is not allowed");
        }
        // A case-insensitive substring test, so the word anywhere in the command, even inside
        // text, refuses it.
        if (command.toLowerCase(Locale.ROOT).contains("passengers")) {
            // Passengers would let a summon bring in entities beyond the allowed ones.
            return Optional.of("summon with passengers");
        }
        return Optional.empty();
    }

    private static Optional<String> engine(String[] words, String player) {
        if (words.length < 2) {
            return Optional.of("no subcommand");
        }
        String sub = words[1].toLowerCase(Locale.ROOT);
        if (RP_SUBCOMMANDS.contains(sub)) {
            // <root> <sub> <content-id> <target>, exactly this shape or refused.
            if (words.length != 4) {
                return Optional.of("wrong shape for rp " + sub);
            }
            if (!CONTENT_ID.matcher(words[2]).matches()) {
                return Optional.of("bad content id");
            }
            return targetsPlayer(words[3], player) ? Optional.empty()
                    : Optional.of("target '" + words[3] + "' is not the addressed player");
        }
        if (sub.equals("emote")) {
            // rp emote <target> <id> [--showYourself].
            boolean flag = words.length == 5 && words[4].equalsIgnoreCase("--showYourself");
            if (words.length != 4 && !flag) {
                return Optional.of("wrong shape for rp emote");
            }
            if (!EMOTE_ID.matcher(words[3]).matches()) {
                return Optional.of("bad emote id");
            }
            return targetsPlayer(words[2], player) ? Optional.empty()
                    : Optional.of("target '" + words[2] + "' is not the addressed player");
        }
        if (sub.equals("armor")) {
            // Only "rp armor wear <content-id> <target>" is accepted.
            if (words.length == 5 && words[2].equalsIgnoreCase("wear")) {
                if (!CONTENT_ID.matcher(words[3]).matches()) {
                    return Optional.of("bad content id");
                }
                return targetsPlayer(words[4], player) ? Optional.empty()
                        : Optional.of("target '" + words[4] + "' is not the addressed player");
            }
            return Optional.of("only rp armor wear is allowed");
        }
        return Optional.of("rp " + words[1] + " is not one Studio sends");
    }

    private static boolean targetsPlayer(String selector, String player) {
        // "@p" passes literally whatever the player. Names compare case-insensitively, and a null
        // player lets only "@p" through.
        return selector.equals("@p") || (player != null && selector.equalsIgnoreCase(player));
    }
}
