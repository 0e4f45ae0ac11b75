package ai.resourcepack.engine.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A group of {@code /rp} subcommands, such as those about music or about spawners.
 * <p>
 * The arguments handed to {@link #run} and {@link #complete} still hold the subcommand at index 0,
 * so an area's own verb, when it has one, is {@code args[1]}.
 */
public interface Area {

    /** The heading its lines stand under in {@code /rp help}. */
    String title();

    /** Its lines in {@code /rp help}. */
    List<Help> help();

    /**
     * What it answers to, one signature each: the first word is a subcommand that is routed here,
     * the words after it name the verb. By default the signatures of its help lines.
     */
    default List<String> signatures() {
        return help().stream().map(Help::signature).toList();
    }

    /** Runs {@code sub}; the sender already holds the subcommand's permission. */
    boolean run(CommandSender sender, String sub, String[] args);

    /** What may follow the words typed so far; the last argument is the word being typed. */
    List<String> complete(CommandSender sender, String sub, String[] args);
}
