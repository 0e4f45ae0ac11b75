/*
 * Drives the studio transition "fade" tick by tick and reads the titles a player receives. First
 * comes a cover title that fades in over 10 ticks and is held. Thirty ticks later a second title
 * fades out over 10 ticks, after which the Transitions service has nothing playing for that
 * player. A second test checks that a selector reaching another player is refused as a whole when
 * the sender lacks the others permission.
 */
package ai.resourcepack.engine.core.transition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.Transitions;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransitionsTest {

    /**
     * Both titles are a hex colour in section-sign form followed by one private-use glyph; only
     * the colour differs between IN and OUT.
     */
    private static final String IN = "title §x§0§0§0§0§0§0\ue000";
    private static final String OUT = "title §x§1§0§2§0§3§0\ue000";

    @Test
    void aStudioTransitionCoversHoldsAndUncoversOverTicks(@TempDir Path folder) {
        try (Running running = new Running(folder, "studio")) {
            Player alex = running.server.join("Alex");
            running.run("op Alex", "Alex: /rp transition fade");
            assertEquals(List.of(IN + " (in 10, stay 140, out 0)"), titles(running, alex));
            // Ticks 1 to 29 send no title; the 30th tick, run next, sends the uncover title.
            running.run("tick 29");
            assertEquals(List.of(), titles(running, alex));
            running.run("tick 1");
            assertEquals(List.of(OUT + " (in 0, stay 0, out 10)"), titles(running, alex));
            // The 10 ticks match the fade-out length; after them the player has nothing playing.
            running.run("tick 10");
            assertTrue(running.server.getServicesManager().load(Transitions.class).playing(alex).isEmpty());
        }
    }

    @Test
    void aSelectorReachingAPlayerTheSenderMayNotCoversNobody(@TempDir Path folder) {
        try (Running running = new Running(folder, "studio")) {
            Player alex = running.server.join("Alex");
            Player bo = running.server.join("Bo");
            running.run("perm Alex rpengine.transition true");
            // Clearing the list leaves only what the cast itself sends.
            running.sent(alex).clear();
            // Alex has rpengine.transition but not the others permission, and @a also reaches Bo.
            // The whole cast is refused, so even Alex gets no title, only the message.
            running.run("Alex: /rp transition fade @a", "tick 40");
            assertEquals(List.of("You need rpengine.transition.others to play a transition on another player."),
                    running.sent(alex).stream().map(ChatColor::stripColor).toList());
            assertEquals(List.of(), titles(running, bo));
        }
    }

    /** The titles the player was shown since the last look. */
    private static List<String> titles(Running running, Player player) {
        List<String> sent = running.sent(player);
        List<String> out = sent.stream().filter(s -> s.startsWith("title ")).toList();
        // Clearing the shared list also drops non-title messages, so a later call sees only newer
        // lines.
        sent.clear();
        return out;
    }
}
