/*
 * Loads the armor content, which also holds the demo:tophat cosmetic, and joins Alex. It then
 * exercises the list, self, wear and remove subcommands and the Cosmetics service, using the
 * world's ItemDisplay count to show whether the hat is drawn. Commands run as Alex through console
 * lines of the form "Alex: /command", and replies are read from what Alex was sent.
 */
package ai.resourcepack.engine.core.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Cosmetics;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CosmeticsTest {

    private static final ContentId TOPHAT = ContentId.parse("demo:tophat").orElseThrow();

    @Test
    void cosmeticListWearSelfAndRemoveAnswerAndChangeWhatAlexWears(@TempDir Path folder) {
        try (Running running = new Running(folder, "armor")) {
            Player alex = running.server.join("Alex");
            Cosmetics cosmetics = running.server.getServicesManager().load(Cosmetics.class);
            // Alex is made op before he runs the subcommands.
            running.run("op Alex", "Alex: /rp cosmetic list");
            assertEquals("  demo:tophat - Top hat (head)", last(running.sent(alex)));
            // self is toggled before wearing, and the tick lets the hat's display spawn. The
            // second self below toggles it back, as its reply shows.
            running.run("Alex: /rp cosmetic self", "Alex: /rp cosmetic wear demo:tophat", "tick 1");
            assertEquals("You're wearing Top hat.", last(running.sent(alex)));
            assertEquals(Map.of("head", TOPHAT), cosmetics.wearing(alex));
            assertEquals(1, displays(running));
            running.run("Alex: /rp cosmetic self");
            // startsWith is used because the reply goes on past this sentence.
            assertTrue(last(running.sent(alex)).startsWith("Your own cosmetics and 3D armour are hidden from you again."));
            running.run("Alex: /rp cosmetic remove head", "tick 1");
            assertEquals("Took off Top hat.", last(running.sent(alex)));
            assertTrue(cosmetics.wearing(alex).isEmpty());
            assertEquals(0, displays(running));
        }
    }

    @Test
    void aSlotIsTakenOffWhateverCaseItIsNamedIn(@TempDir Path folder) {
        try (Running running = new Running(folder, "armor")) {
            Player alex = running.server.join("Alex");
            Cosmetics cosmetics = running.server.getServicesManager().load(Cosmetics.class);
            assertTrue(cosmetics.wear(alex, TOPHAT));
            // remove takes the slot name in any case: HEAD finds the hat worn in head and returns
            // its id.
            assertEquals(Optional.of(TOPHAT), cosmetics.remove(alex, "HEAD"));
        }
    }

    private static int displays(Running running) {
        return running.server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class).size();
    }

    private static String last(List<String> lines) {
        // Colour codes are stripped so replies compare as plain text. An empty list throws here.
        return ChatColor.stripColor(lines.get(lines.size() - 1));
    }
}
