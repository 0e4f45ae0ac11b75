package ai.resourcepack.engine.core.bedrock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntUnaryOperator;

/**
 * The pack manifest version for each entry-list hash, remembered as one line — the last hash, then
 * the counter it earned:
 *
 * <pre>-1826953717 34</pre>
 *
 * The same hash keeps its counter; a new hash bumps it.
 */
public final class BedrockVersions implements IntUnaryOperator {

    private final Path file;

    public BedrockVersions(Path file) {
        this.file = file;
    }

    /**
     * Synchronized so two calls in this process cannot both read one counter and write the same
     * next value.
     */
    @Override
    public synchronized int applyAsInt(int hash) {
        Integer last = null;
        int counter = 0;
        try {
            if (Files.isRegularFile(file)) {
                String[] parts = Files.readString(file, StandardCharsets.UTF_8).trim().split(" +");
                // Any other shape is ignored, and the counter restarts from 1.
                if (parts.length == 2) {
                    last = Integer.parseInt(parts[0]);
                    counter = Integer.parseInt(parts[1]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            last = null; // a corrupt counter costs one number, never the export
        }
        if (last != null && last == hash && counter > 0) {
            return counter;
        }
        // Example: with the file holding "-1826953717 34", a different hash returns 35 and stores
        // it. A missing or unreadable file yields 1.
        int next = counter + 1;
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, hash + " " + next + "\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // The version is still returned; it is just not remembered.
        }
        return next;
    }
}
