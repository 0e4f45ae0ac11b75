/*
 * Tests VFX on the "vfx" content. It covers the listings and casting presets as item-display
 * sprites that grow, move and are removed after their run. It also covers console casts at given
 * coordinates, stopping a loop, the sprite models and textures in the pack, and a diagnostic for
 * an unknown preset. A last test checks that a cast with an until: condition ends once an overlay
 * value makes the condition true. Sprites are found by listing the ItemDisplay entities in the
 * server's first world.
 */
package ai.resourcepack.engine.core.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.Overlays;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VfxTest {

    @Test
    void vfxAndPresetsList(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            // Each line gives the id, the display name, the length and the preset used.
            assertEquals(List.of("VFX · 2 effects, play one with /rp cast <name>",
                    "  demo:burst - Ember burst · 1.5s · preset ember_burst", "  demo:circle - Circle · 2s · preset arcane_circle"),
                    plain(running.run("/rp vfx")));
            assertEquals(List.of("Presets · 2 presets, use one with preset: <key> in vfx/",
                    "  ember_burst - Ember burst · a ring of heat and a spray of embers",
                    "  arcane_circle - Arcane circle · a turning rune underfoot with rising sparks"),
                    plain(running.run("/rp vfx presets")));
        }
    }

    @Test
    void alexCastsAPresetWhoseSpritesMoveAndEnd(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            running.server.join("Alex");
            // Alex is made op before casting; three ticks pass before the sprites are inspected.
            running.run("op Alex", "Alex: /rp cast burst", "tick 3");
            // The ring is the biggest sprite; the rest are embers.
            ItemDisplay ring = displays(running).stream()
                    .max(Comparator.comparingDouble(d -> d.getTransformation().getScale().x())).orElseThrow();
            // Any sprite other than the ring serves as a mote; findFirst fails the test if the
            // ring is the only sprite.
            ItemDisplay mote = displays(running).stream().filter(d -> d != ring).findFirst().orElseThrow();
            // The scale is read into a float now, so it keeps the value from before the next five
            // ticks.
            float size = ring.getTransformation().getScale().x();
            Location at = mote.getLocation();
            running.run("tick 5");
            assertTrue(ring.getTransformation().getScale().x() > size);
            assertNotEquals(at, mote.getLocation());
            // The ticks add up to 48, beyond the listed 1.5 s burst, which is 30 ticks at 20 ticks
            // a second.
            running.run("tick 40");
            assertTrue(displays(running).isEmpty());
        }
    }

    @Test
    void theConsoleCastsAtAPlaceButNotAnUnknownName(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            // The console has no position of its own, so "at x y z" gives the place.
            running.run("/rp cast circle at 10 70 10", "tick 2");
            assertFalse(displays(running).isEmpty());
            // Every sprite must lie within 3 blocks of the cast point, measured in its own world.
            assertTrue(displays(running).stream().allMatch(d -> d.getLocation().distance(new Location(d.getWorld(), 10, 70, 10)) < 3));
            assertEquals(List.of("No VFX called nova. /rp vfx lists them."), plain(running.run("/rp cast nova")));
        }
    }

    @Test
    void castStopEndsThem(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            // "loop" keeps the 2 s circle going past its length, so only the stop command ends it.
            running.run("/rp cast circle at 0 70 0 loop", "tick 5");
            assertEquals(List.of("Stopped 1 VFX."), plain(running.run("/rp cast stop")));
            // One tick after the stop, every sprite has been removed.
            running.run("tick 1");
            assertTrue(displays(running).isEmpty());
        }
    }

    @Test
    void thePackHoldsTheTexturesAndModels(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            assertNotNull(running.packEntry("assets/rpai_vfx/items/rune_arcane.json"));
            assertNotNull(running.packEntry("assets/rpai_vfx/models/item/rune_arcane_0.json"));
            assertNotNull(running.packEntry("assets/rpai_vfx/textures/item/glow_sun_0.png"));
        }
    }

    @Test
    void anUnknownPresetIsReported(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            // The unknown preset is reported against the file that names it.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.origin().equals("demo/vfx/unknown.yml")
                    && d.message().startsWith("preset: nova is not one of the presets.")));
        }
    }

    @Test
    void aLoopEndsOnceItsConditionHolds(@TempDir Path folder) {
        try (Running running = new Running(folder, "vfx")) {
            Player alex = running.server.join("Alex");
            // While arena_state has no value the condition is false, so after 100 ticks, well past
            // the 2 s length, the circle is still playing.
            running.run("op Alex", "Alex: /rp cast circle until:{arena_state} == \"ended\"", "tick 100");
            assertFalse(displays(running).isEmpty());
            // Setting Alex's arena_state to "ended" makes the condition true; within 60 ticks the
            // cast has ended and removed every sprite.
            running.server.getServicesManager().load(Overlays.class).set(alex, "arena_state", "ended");
            running.run("tick 60");
            assertTrue(displays(running).isEmpty());
        }
    }

    private static List<ItemDisplay> displays(Running running) {
        // List.copyOf takes a snapshot, so later ticks do not change the list a test holds.
        return List.copyOf(running.server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class));
    }

    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }
}
