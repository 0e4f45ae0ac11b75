/*
 * Runs ConfigMigrations.migrate on config text and checks its Result: which steps were applied,
 * the version it ends at, and the migrated text.
 */
package ai.resourcepack.engine.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConfigMigrationsTest {

    @Test
    void aMigrationThatChangesNothingIsNotCountedAsApplied() throws IOException {
        String shipped;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every key is there already; only the version says otherwise.
        ConfigMigrations.Result result = ConfigMigrations.migrate(shipped.replace("config-version: 10", "config-version: 0"));
        assertTrue(result.applied().isEmpty(), result.applied().toString());
        assertEquals(0, result.to());
    }

    @Test
    void aPromptSectionOnTheLastLineWithoutANewlineTakesTheSendSection() {
        // The input ends right after prompt: with no newline. The send section must still land on
        // its own line, and to() must reach latest().
        ConfigMigrations.Result result = ConfigMigrations.migrate("config-version: 4\nprompt:");
        assertTrue(result.text().contains("prompt:\n") && result.text().contains("\nsend:\n"), result.text());
        assertEquals(ConfigMigrations.latest(), result.to());
    }
}
