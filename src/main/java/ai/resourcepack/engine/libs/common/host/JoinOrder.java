package ai.resourcepack.engine.libs.common.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Decides whether this server sends its pack at once on join, or waits for another
 * plugin's pack first.
 *
 * <p>The choice is kept in a marker file: while it exists, sends wait. After
 * {@link #MISSES} waits in a row where no other pack arrived, waiting stops and the file
 * is removed.</p>
 */
public final class JoinOrder {

    static final int MISSES = 8;

    private final Path file;
    private boolean waits;
    private int misses;

    public JoinOrder(final Path file) {
        this.file = file;
        // A marker left by an earlier run makes sends wait from startup. With a null file, the
        // choice lives only in memory.
        this.waits = file != null && Files.isRegularFile(file);
    }

    public synchronized boolean waits() {
        return waits;
    }

    /**
     * Another pack arrived after ours; from now on, wait for it.
     * @return true only when waiting was not already on.
     */
    public synchronized boolean sawLate() {
        // Every late pack restarts the miss count, even when waiting is already on.
        misses = 0;
        if (waits) return false;
        waits = true;
        if (file != null) {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, "Another plugin sends players a resource pack as they join, so this one waits a moment for it and sends its own after, for one loading screen. Delete this file to stop waiting.\n", StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException ignored) {
                // The marker is optional; waiting still holds for this run.
            }
        }
        return true;
    }

    /**
     * Records the outcome of one wait.
     * @return true only when too many waits in a row saw no other pack and waiting stops.
     */
    public synchronized boolean waited(final boolean arrived) {
        // While not waiting, outcomes are not counted.
        if (!waits) return false;
        if (arrived) {
            misses = 0;
            return false;
        }
        // With MISSES at 8, the eighth miss in a row turns waiting off. Any arrival before that
        // resets the count to zero.
        if (++misses < MISSES) return false;
        waits = false;
        misses = 0;
        if (file != null) {
            try {
                // A failed delete is ignored, so the marker left behind turns waiting back on at
                // the next start.
                Files.deleteIfExists(file);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return true;
    }
}
