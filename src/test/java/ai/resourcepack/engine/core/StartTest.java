/*
 * Starts the plug-in with no content pack through Running and checks three things: it comes up
 * enabled, its data folder holds a config.yml, and the console treats /rp as a known command.
 */
package ai.resourcepack.engine.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void enablesFromPluginYmlAndAnswersRp(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            assertTrue(running.plugin.isEnabled());
            assertTrue(Files.isRegularFile(running.plugin.getDataFolder().toPath().resolve("config.yml")));
            List<String> said = running.run("/rp");
            // Only the lines the console got during /rp are checked. Any reply other than an
            // Unknown command line passes, so this proves the command is registered, not what it
            // answers.
            assertFalse(said.stream().anyMatch(line -> line.startsWith("Unknown command")), said.toString());
        }
    }
}
