/*
 * Checks the sound feature on a running server loaded with the "items" content. The Sounds service
 * plays a sound to a player at volume 0.8 and pitch 1.0 and reports a length read from the sound
 * file, and the built pack holds both sounds.json and the .ogg file. Each test starts its own
 * Running in a temporary folder, and try-with-resources closes it.
 */
package ai.resourcepack.engine.core.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.core.Running;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundsTest {

    /**
     * parse gives an Optional, so orElseThrow makes a bad id fail before any test runs.
     */
    private static final ContentId ROAR = ContentId.parse("demo:roar").orElseThrow();

    @Test
    void aSoundPlaysToAPlayer(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Player alex = running.server.join("Alex");
            assertTrue(running.server.getServicesManager().load(Sounds.class).play(alex, ROAR));
            // The second argument prints everything Alex was sent, so a failure shows the actual
            // sound line.
            assertTrue(running.sent(alex).contains("sound demo:roar (master) volume 0.8 pitch 1.0 at 0 64 0"), running.sent(alex).toString());
        }
    }

    @Test
    void theLengthIsReadFromTheFileAndAMissingFileIsAnError(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Sounds sounds = running.server.getServicesManager().load(Sounds.class);
            assertEquals(2.0, sounds.info(ROAR).orElseThrow().length());
            // info also takes a plain name; "missing" has no definition, so it gives an empty
            // Optional.
            assertFalse(sounds.info("missing").isPresent());
            // The content defines a sound whose file is absent; loading reports it as an error and
            // skips it instead of failing the whole load.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.error()
                    && d.message().equals("No sound file at demo/sounds/nowhere.ogg. Skipped.")));
        }
    }

    @Test
    void thePackDeclaresTheEventAndHoldsTheFile(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            // sounds.json maps each event name to the list of sound ids it plays.
            assertEquals("{\"roar\":{\"sounds\":[\"demo:roar\"]}}", running.packEntry("assets/demo/sounds.json"));
            // "OggS" begins every Ogg page, so the entry holds the actual audio bytes.
            assertTrue(running.packEntry("assets/demo/sounds/roar.ogg").startsWith("OggS"));
        }
    }

    @Test
    void theSoundsAreWrittenInLoadOrderSoTheSameContentGivesTheSamePack(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "items")) {
            Path sounds = running.plugin.getDataFolder().toPath().resolve("content/demo/sounds");
            StringBuilder events = new StringBuilder();
            // Each of a to h gets a definition reusing roar.ogg, plus an expected JSON entry with
            // a trailing comma; all of them come before roar in the expected text.
            for (char c = 'a'; c <= 'h'; c++) {
                Files.writeString(sounds.resolve(c + ".yml"), "file: roar.ogg\n");
                events.append("\"").append(c).append("\":{\"sounds\":[\"demo:").append(c).append("\"]},");
            }
            // The reload re-reads the content folder and rebuilds the pack, so the new files show
            // up without a fresh Running.
            running.run("/rp reload");
            assertEquals("{" + events + "\"roar\":{\"sounds\":[\"demo:roar\"]}}", running.packEntry("assets/demo/sounds.json"));
        }
    }
}
