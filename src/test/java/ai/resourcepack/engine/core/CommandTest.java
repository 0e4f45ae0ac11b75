/*
 * Drives the /rp command through the test harness and checks what each sender is told or offered.
 * The console sees every sub-command, while a freshly joined player with no permissions sees only
 * help or a note that nothing is open to him. Each test opens a harness on an empty temporary
 * folder, runs script lines through it and compares the chat lines gathered for a sender. Colour
 * codes are stripped first, so only the wording is compared.
 */
package ai.resourcepack.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.core.command.Area;
import ai.resourcepack.engine.core.command.EngineCommand;
import ai.resourcepack.engine.core.command.Help;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @Test
    void bareRpListsTheCommandsTheSenderMayUse(@TempDir Path folder) {
        // The harness is built with no content, which is why the reload test below counts zero
        // packs and zero definitions.
        try (Running running = new Running(folder, null)) {
            assertTrue(text(running.run("/rp")).contains("/rp reload - load config.yml"));
            Player alex = running.server.join("Alex");
            // A line prefixed with a player's name and a colon runs as that player; a bare line
            // such as the /rp above runs as the console, as the CONSOLE entry in the area test
            // shows.
            running.run("Alex: /rp");
            assertEquals(List.of("There are no /rp commands you may use."), plain(running.sent(alex)));
        }
    }

    @Test
    void helpListsTheCommands(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            assertTrue(text(running.run("/rp help")).startsWith("RP Engine · /rp <command>"));
            Player alex = running.server.join("Alex");
            running.run("Alex: /rp help");
            assertEquals(List.of("There are no /rp commands you may use."), plain(running.sent(alex)));
        }
    }

    @Test
    void unknownSubSaysSoAndLists(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            String said = text(running.run("/rp nonsense"));
            assertTrue(said.startsWith("There is no /rp nonsense.") && said.contains("/rp reload"), said);
            Player alex = running.server.join("Alex");
            running.run("Alex: /rp nonsense");
            // The player still gets the unknown-command line, but the listing that follows it for
            // the console becomes the note that no commands are open to him.
            assertEquals(List.of("There is no /rp nonsense.", "There are no /rp commands you may use."),
                plain(running.sent(alex)));
        }
    }

    @Test
    void reloadLoadsAgainAndNeedsItsPermission(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            assertEquals("Reloaded 0 content packs with 0 definitions.", text(running.run("/rp reload")));
            Player alex = running.server.join("Alex");
            // The first reload is refused; once the perm line grants rpengine.reload, the same
            // command succeeds, giving the two lines asserted below in that order.
            running.run("Alex: /rp reload", "perm Alex rpengine.reload", "Alex: /rp reload");
            assertEquals(List.of("You need rpengine.reload for that.", "Reloaded 0 content packs with 0 definitions."),
                plain(running.sent(alex)));
        }
    }

    @Test
    void tabCompletionOffersTheSubsTheSenderMayUse(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            assertTrue(running.server.complete(running.server.console(), "rp ").containsAll(List.of("reload", "help")));
            // Completion also answers under the rpe label, and the prefix re narrows the offered
            // subs to reload alone.
            assertEquals(List.of("reload"), running.server.complete(running.server.console(), "rpe re"));
            Player alex = running.server.join("Alex");
            // Without rpengine.reload the player is offered help and nothing else.
            assertEquals(List.of("help"), running.server.complete(alex, "rp "));
        }
    }

    @Test
    void eachSubGoesToItsAreaWithItsOwnPermission(@TempDir Path folder) {
        try (Running running = new Running(folder, null)) {
            List<String> ran = new ArrayList<>();
            ((EngineCommand) running.server.command("rp").getExecutor()).add(new Area() {
                @Override public String title() { return "Demo"; }
                @Override public List<Help> help() {
                    return List.of(Help.of("demo", "<word>", "say a word"), Help.of("demos show", "list them"));
                }
                @Override public boolean run(CommandSender sender, String sub, String[] args) {
                    ran.add(sender.getName() + " " + sub + " " + Arrays.toString(args));
                    return true;
                }
                @Override public List<String> complete(CommandSender sender, String sub, String[] args) {
                    return List.of(sub + " " + args.length);
                }
            });
            Player alex = running.server.join("Alex");
            running.run("/rp DEMOS show", "Alex: /rp demo hi", "perm Alex rpengine.demo", "Alex: /rp demo hi");
            // The console's DEMOS arrives as the sub demos, lower-cased, while args keeps every
            // word as typed, the sub among them. Alex's first try never reaches run because he
            // then lacked rpengine.demo.
            assertEquals(List.of("CONSOLE demos [DEMOS, show]", "Alex demo [demo, hi]"), ran);
            assertEquals("You need rpengine.demo for that.", plain(running.sent(alex)).get(0));

            running.run("Alex: /rp help");
            // Entries 0 and 1 of Alex's chat were sent earlier; entries 2 and 3 are the area's
            // title and its one line he may use, indented by two spaces.
            assertEquals(List.of("Demo", "  /rp demo <word> - say a word"),
                plain(running.sent(alex)).subList(2, 4));
            // The demos show line is left out, since Alex holds rpengine.demo only.
            assertFalse(text(running.sent(alex)).contains("demos show"));
            assertEquals(List.of("demo", "help"), running.server.complete(alex, "rp "));
            // The area's completer gets the whole argument list: demo, x and the empty word after
            // the trailing space make 3.
            assertEquals(List.of("demo 3"), running.server.complete(alex, "rp demo x "));
            // A sub the player may not use gets no completions at all, not even from its area.
            assertEquals(List.of(), running.server.complete(alex, "rp demos "));
        }
    }

    /**
     * Strips colour codes line by line, so assertions compare wording alone.
     */
    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }

    /**
     * Joins the stripped lines with newlines, for contains and startsWith checks across a whole
     * reply.
     */
    private static String text(List<String> lines) {
        return String.join("\n", plain(lines));
    }
}
