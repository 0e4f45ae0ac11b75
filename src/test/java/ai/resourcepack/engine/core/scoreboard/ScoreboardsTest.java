/*
 * Drives scoreboards from the hud content. One test fills a board line's placeholder from
 * per-player values set with /rp var; the other walks a player's board through show, toggle, auto
 * and hide and reads the pinned, hidden and showing flags. Both cast the API services to their
 * runtime classes to reach those methods.
 */
package ai.resourcepack.engine.core.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.api.Scoreboards;
import ai.resourcepack.engine.core.Running;
import ai.resourcepack.engine.core.font.OverlayRuntime;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreboardsTest {

    private static final ContentId MAIN = ContentId.parse("demo:main").orElseThrow();

    @Test
    void varChangesWhatTheLinesRead(@TempDir Path folder) {
        try (Running running = new Running(folder, "hud")) {
            Player alex = running.server.join("Alex");
            // The first line of demo:main, still holding its {coins} placeholder.
            String line = running.server.getServicesManager().load(Scoreboards.class).info(MAIN).orElseThrow().lines().get(0);
            OverlayRuntime values = (OverlayRuntime) running.server.getServicesManager().load(Overlays.class);
            // With no value set for the player, fill leaves the placeholder as written.
            assertEquals("Coins: {coins}", OverlayRuntime.fill(line, values.values(alex), alex));
            // Named by nobody, the player is the one who runs it.
            running.run("op Alex", "Alex: /rp var coins 5");
            assertEquals("Coins: 5", OverlayRuntime.fill(line, values.values(alex), alex));
        }
    }

    @Test
    void showHideAutoAndToggleChangeTheBoard(@TempDir Path folder) {
        try (Running running = new Running(folder, "hud")) {
            Player alex = running.server.join("Alex");
            ScoreboardRuntime boards = (ScoreboardRuntime) running.server.getServicesManager().load(Scoreboards.class);
            // The listing's first line is a header, so the board's own entry is at index 1.
            assertEquals("  &6demo:main&7 - 2 lines \u00b7 own background", plain(running.run("/rp scoreboard")).get(1));
            running.run("/rp scoreboard show demo:main Alex");
            assertTrue(boards.pinned(alex));
            // The player runs toggle, so it acts on their own board and the reply goes to them.
            running.run("op Alex", "Alex: /rp scoreboard toggle");
            assertEquals("&7Scoreboard hidden. /rp scoreboard toggle brings it back.", plain(running.sent(alex)).get(running.sent(alex).size() - 1));
            assertTrue(boards.hidden(alex));
            // auto clears both the pin and the hidden flag.
            running.run("/rp scoreboard auto Alex");
            assertFalse(boards.pinned(alex));
            assertFalse(boards.hidden(alex));
            // Four ticks run before the checks, so showing is read after the board has had ticks
            // to update.
            running.run("/rp scoreboard hide Alex", "tick 4");
            assertTrue(boards.hidden(alex));
            assertTrue(boards.showing(alex).isEmpty());
        }
    }

    private static List<String> plain(List<String> lines) {
        // Turns the section sign into & instead of stripping it, so the expected strings keep
        // their colour codes readable.
        return lines.stream().map(line -> line.replace('\u00A7', '&')).toList();
    }
}
