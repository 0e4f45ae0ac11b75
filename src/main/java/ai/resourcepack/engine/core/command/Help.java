package ai.resourcepack.engine.core.command;

/**
 * One line of {@code /rp help}: the words to type and what they do.
 * <p>
 * The words may be split at any point between {@code sub} and {@code args}; only their joined
 * form, the signature, counts. Its first word is the subcommand the line belongs to.
 */
public record Help(String sub, String args, String description) {

    /** A line with nothing to type after the subcommand. */
    public static Help of(String sub, String description) {
        return new Help(sub, "", description);
    }

    public static Help of(String sub, String args, String description) {
        return new Help(sub, args, description);
    }

    /** The words joined: {@code of("music play", "<id>", ...)} gives {@code music play <id>}. */
    public String signature() {
        return args.isEmpty() ? sub : sub + " " + args;
    }
}
