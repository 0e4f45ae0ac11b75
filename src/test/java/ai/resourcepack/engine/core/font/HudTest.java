/*
 * Exercises the font and HUD side inside a Running server loaded with the hud content: chat
 * shortcuts become glyphs, overlay variables decide what the boss bar shows, and the Icons and
 * Overlays services drive the same state. Two tests call RankTags and GlyphAllocator directly with
 * no server, checking the rendering of a pill tag and that glyph codes stay put when more content
 * is added.
 */
package ai.resourcepack.engine.core.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentEntry;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Icons;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {

    @Test
    void chattingAShortcutSendsTheGlyph(@TempDir Path folder) {
        try (Running running = new Running(folder, "hud")) {
            Player alex = running.server.join("Alex");
            // The glyph the coin shortcut stands for, taken from the Icons service so the test
            // does not hard-code it.
            String coin = running.server.getServicesManager().load(Icons.class).info("coin").orElseThrow().character();
            // A line of the form "Alex: ..." makes Alex chat that text.
            running.run("Alex: a :coin: and a :vip:");
            // demo:vip needs demo.vip, which Alex lacks, so it stays as typed.
            assertEquals("<Alex> a " + coin + " and a :vip:", last(running.sent(alex)));
        }
    }

    @Test
    void varChangesWhatTheHudReads(@TempDir Path folder) {
        try (Running running = new Running(folder, "hud")) {
            Player alex = running.server.join("Alex");
            // {coins} has no value yet, so the only run is not drawn and there is no bar.
            assertTrue(running.sent(alex).stream().noneMatch(line -> line.startsWith("boss bar")));
            running.run("/rp var coins 5 Alex");
            // Setting coins draws the bar: it starts with a section-sign colour code and shows the
            // value 5 followed by a reset.
            assertTrue(last(running.sent(alex)).startsWith("boss bar: \u00A76"));
            assertTrue(last(running.sent(alex)).contains(" 5\u00A7r"));
            // The value set by command can be read back through the Overlays API.
            assertEquals("5", running.server.getServicesManager().load(Overlays.class).value(alex, "coins").orElseThrow());
        }
    }

    @Test
    void aHudShowsThroughTheApi(@TempDir Path folder) {
        try (Running running = new Running(folder, "hud")) {
            Player alex = running.server.join("Alex");
            Overlays overlays = running.server.getServicesManager().load(Overlays.class);
            overlays.set(alex, "coins", "7");
            // hide reports true and the bar is removed; show brings it back with the value 7 set
            // through the API.
            assertTrue(overlays.hide(alex, "coins"));
            assertEquals("boss bar removed", last(running.sent(alex)));
            assertTrue(overlays.show(alex, "coins"));
            assertTrue(overlays.isShowing(alex, ContentId.parse("demo:coins").orElseThrow()));
            assertTrue(last(running.sent(alex)).contains(" 7\u00A7r"));
        }
    }

    @Test
    void aPillTileIsEdgedAlongThePill() {
        RankTags.Spec spec = RankTags.parse(DefinitionNode.of(Map.of("text", "VIP", "shape", "pill",
                "icon", "crown", "icon-style", "tile")), "vip.yml", "vip", new ArrayList<>()).orElseThrow();
        // (1, 1) is inside the pill, beside two cells of its cut corner that a round tile keeps.
        assertEquals(0xFF000000 | RankTags.shade(spec.fill(), 0.6), RankTags.render(spec).at(1, 1));
    }

    @Test
    void glyphsStayPutWhenOtherContentComes() {
        List<ContentDefinition> some = new ArrayList<>(List.of(define("coin", ContentKind.FONT),
                define("lobby", ContentKind.SCOREBOARD)));
        // Two allocations: one for coin and the lobby scoreboard, and one after 200 more icons are
        // added to the same list.
        Map<ContentId, Integer> before = GlyphAllocator.allocate(LoadReport.of(Map.of(), some, List.of()));
        for (int i = 0; i < 200; i++) some.add(define("icon" + i, ContentKind.FONT));
        Map<ContentId, Integer> after = GlyphAllocator.allocate(LoadReport.of(Map.of(), some, List.of()));
        assertEquals(before.get(id("coin")), after.get(id("coin")));
        assertEquals(before.get(id("lobby")), after.get(id("lobby")));
        int board = after.get(id("lobby"));
        // No icon takes one of the scoreboard's ten.
        assertFalse(after.entrySet().stream().anyMatch(e -> !e.getKey().equals(id("lobby"))
                && e.getValue() >= board && e.getValue() < board + 10));
    }

    /**
     * Builds a definition with an empty node whose origin is the path plus .yml.
     */
    private static ContentDefinition define(String path, ContentKind kind) {
        return ContentDefinition.of(new ContentEntry(id(path), kind), DefinitionNode.empty(), path + ".yml");
    }

    private static ContentId id(String path) {
        return ContentId.parse("demo:" + path).orElseThrow();
    }

    /**
     * Last line sent; an empty list throws IndexOutOfBoundsException.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
