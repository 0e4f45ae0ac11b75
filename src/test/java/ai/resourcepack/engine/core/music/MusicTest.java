/*
 * Checks the Music service inside a Running server loaded with the music content. A place's track
 * starts after a few ticks, and /rp music skip, stop and play change it, which the test sees as
 * sound and stop lines sent to Alex. A WorldGuard region can define a place once the plug-in
 * reloads with WorldGuard present. The sounds helper clears what it has read, so each assertion
 * only sees what happened since the last call.
 */
package ai.resourcepack.engine.core.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ai.resourcepack.engine.api.Music;
import ai.resourcepack.engine.core.Running;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusicTest {

    @Test
    void aPlaceStartsItsTrackAndCommandsChangeIt(@TempDir Path folder) {
        try (Running running = new Running(folder, "music")) {
            Player alex = running.server.join("Alex");
            // Alex is made op for the music commands, and after ten ticks the track of the place
            // Alex stands in starts.
            running.run("op Alex", "tick 10");
            assertEquals(List.of("sound tunes:calm (music) volume 1.0 pitch 1.0 following Alex"), sounds(running, alex));
            // Skip stops the current track and starts the next one.
            running.run("Alex: /rp music skip");
            assertEquals(List.of("stop sound tunes:calm", "sound tunes:storm (music) volume 1.0 pitch 1.0 following Alex"),
                    sounds(running, alex));
            // After stop, twenty ticks pass and the only line is the stop itself, so no new track
            // started.
            running.run("Alex: /rp music stop", "tick 20");
            assertEquals(List.of("stop sound tunes:storm"), sounds(running, alex));
            // Playing the spawn place's music starts its calm track again.
            running.run("Alex: /rp music play tunes:spawn");
            assertEquals(List.of("sound tunes:calm (music) volume 1.0 pitch 1.0 following Alex"), sounds(running, alex));
        }
    }

    @Test
    void aPlaceOfAWorldGuardRegionPlaysThere(@TempDir Path folder) {
        try (Running running = new Running(folder, "music")) {
            running.server.add(new WorldGuardPlugin());
            WorldGuard.getInstance().getPlatform().getRegionContainer().define("Throne", "world", new int[] {0, 60, 0},
                    new int[] {2, 70, 2});
            Player alex = running.server.join("Alex");
            // The reload lets the plug-in see WorldGuard and the Throne region, whose track then
            // plays for Alex.
            running.run("/rp reload", "tick 10");
            assertEquals(List.of("sound tunes:storm (music) volume 1.0 pitch 1.0 following Alex"), sounds(running, alex));
        }
    }

    @Test
    void playingNoMusicIsRefused(@TempDir Path folder) {
        try (Running running = new Running(folder, "music")) {
            Player alex = running.server.join("Alex");
            // play refuses a null with false.
            assertFalse(running.server.getServicesManager().load(Music.class).play(alex, null));
        }
    }

    /** The sounds the player heard and had stopped since the last look, vanilla music left out. */
    private static List<String> sounds(Running running, Player player) {
        List<String> sent = running.sent(player);
        // Every sound line is kept, but only stop lines for the tunes namespace, so vanilla music
        // stops are left out.
        List<String> out = sent.stream().filter(s -> s.startsWith("sound ") || s.startsWith("stop sound tunes:")).toList();
        sent.clear();
        return out;
    }
}
