package ai.resourcepack.engine.core.command;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** How every {@code /rp} answer is worded on screen: plain lines, errors, notes, headings and rows. */
final class Reply {
    private static final ChatStyle STYLE =
        new ChatStyle(ChatColor.GOLD.toString(), ChatColor.GRAY.toString(), ChatColor.YELLOW.toString());

    private Reply() {}

    /** The colours replies are drawn in. */
    static ChatStyle style() {
        return STYLE;
    }

    static void to(CommandSender sender, String message) {
        sender.sendMessage(STYLE.body() + message);
    }

    /** Something that could not be done. */
    static void error(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.RED + message);
    }

    /** A hint beside the answer, dimmer than it. */
    static void note(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.DARK_GRAY + message);
    }

    /** The line over a list; an empty subtitle leaves only the title. */
    static void heading(CommandSender sender, String title, String subtitle) {
        sender.sendMessage(STYLE.accent() + ChatColor.BOLD + title
            + (subtitle.isEmpty() ? "" : STYLE.body() + " \u00b7 " + subtitle));
    }

    /** One entry of a list under a heading. */
    static void row(CommandSender sender, String key, String value) {
        sender.sendMessage("  " + STYLE.accent() + key + STYLE.body() + " - " + value);
    }

    /**
     * The count with its noun, made plural by an s unless it is one: {@code 1 track}, {@code 3 tracks}.
     * A noun written in capitals, such as VFX, stays as it is.
     */
    static String plural(int count, String noun) {
        boolean capitals = Character.isUpperCase(noun.charAt(noun.length() - 1));
        return count + " " + (count == 1 || capitals ? noun : noun + "s");
    }

    /** Text picked out in the accent colour, going back to the body colour after it. */
    static String accent(String text) {
        return STYLE.accent() + text + STYLE.body();
    }
}
