/*
 * Runs the plugin over the objects content and drives 3D objects through console commands, player
 * commands and the ShaderObjects service, then reads the spawned ItemDisplay back to check
 * listing, state, motion, rotation, size and removal. Each server test builds a fresh Running in a
 * temporary folder and closes it when done. The helpers find the single display in the first world
 * and read its shown state from the custom model data colour.
 */
package ai.resourcepack.engine.core.object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Easing;
import ai.resourcepack.engine.api.ShaderObject;
import ai.resourcepack.engine.api.ShaderObjects;
import ai.resourcepack.engine.core.Running;
import ai.resourcepack.engine.core.content.ContentLoader;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectsTest {

    /**
     * Parsed once for the API test; orElseThrow makes an id that does not parse fail the class's
     * static initialisation rather than a single test.
     */
    private static final ContentId LAMP = ContentId.parse("demo:lamp").orElseThrow();

    @Test
    void objectsListsThemAndABadOneIsReported(@TempDir Path folder) {
        try (Running running = new Running(folder, "objects")) {
            // Colour codes are stripped before comparing; broken.yml is absent from the four
            // listed objects and turns up only as the diagnostic checked below.
            assertEquals(List.of("4 3D objects:", "  demo:barrel - 1.0 blocks", "  demo:crate - 1.0 blocks",
                    "  demo:drum - 0.5 blocks", "  demo:lamp - 2.0 blocks, states dim, lit, sequences blink"),
                plain(running.run("/rp objects")));
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d ->
                d.origin().equals("demo/objects/broken.yml") && d.message().startsWith("An object needs model:")));
        }
    }

    @Test
    void alexSpawnsOne(@TempDir Path folder) {
        try (Running running = new Running(folder, "objects")) {
            Player alex = running.server.join("Alex");
            running.run("op Alex", "Alex: /rp object spawn demo:lamp");
            assertEquals("Put down demo:lamp. States: dim, lit.", last(running.sent(alex)));
            ItemDisplay lamp = display(running);
            // A fresh lamp shows state 0, the first of dim and lit, and its listed size of 2.0
            // blocks reads back as a display scale of 4.
            assertEquals(0, state(lamp));
            assertEquals(4f, lamp.getTransformation().getScale().x());
        }
    }

    @Test
    void stateAndPlayChangeItsItemOverTicks(@TempDir Path folder) {
        try (Running running = new Running(folder, "objects")) {
            running.server.join("Alex");
            running.run("op Alex", "Alex: /rp object spawn demo:lamp", "Alex: /rp object state lit");
            assertEquals(1, state(display(running)));
            // The state is set back to dim, yet after one tick of blink the item reads 1 again, so
            // the sequence's frame wins over the set state; eleven ticks later it reads 0.
            running.run("Alex: /rp object state dim", "Alex: /rp object play blink", "tick 1");
            assertEquals(1, state(display(running)));
            running.run("tick 11");
            assertEquals(0, state(display(running)));
        }
    }

    @Test
    void moveTurnAndSizeGlideOverTicksAndRemoveTakesItAway(@TempDir Path folder) {
        try (Running running = new Running(folder, "objects")) {
            running.server.join("Alex");
            // The display starts at scale 2 here: the size change below reads 3 halfway and 4 at
            // the end on a linear path. The lamp is put at 0 70 0.
            running.run("op Alex", "Alex: /rp object spawn demo:lamp 1 0 70 0");
            ItemDisplay lamp = display(running);
            running.run("Alex: /rp object move 0 80 0 10 linear", "Alex: /rp object turn 90 0 0 10 linear",
                "Alex: /rp object size 2 10 linear", "tick 5");
            // Moving from 70 to 80 over 10 linear ticks is one block per tick, so Y is 75 after 5
            // ticks, and the 1.01 tolerance allows one tick either way. Scale rises from 2 to 4 at
            // 0.2 per tick, and 0.41 allows two ticks.
            assertEquals(75, lamp.getLocation().getY(), 1.01);
            assertEquals(3f, lamp.getTransformation().getScale().x(), 0.41f);
            running.run("tick 6");
            // Eleven ticks in all pass the 10-tick end, so position and scale are checked tightly
            // against their targets.
            assertEquals(80, lamp.getLocation().getY(), 1e-9);
            assertEquals(4f, lamp.getTransformation().getScale().x(), 1e-6f);
            // A 90 degree yaw turn about Y gives a quaternion y of minus sin 45 degrees, about
            // -0.7071; the sign shows the turn runs against the positive rotation about Y.
            assertEquals(-0.7071f, lamp.getTransformation().getLeftRotation().y(), 1e-4f);
            // The entity is checked only after one more tick has run.
            running.run("Alex: /rp object remove", "tick 1");
            assertFalse(lamp.isValid());
            assertTrue(running.server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class).isEmpty());
        }
    }

    @Test
    void turnToTakesPitchThenYaw(@TempDir Path folder) {
        try (Running running = new Running(folder, "objects")) {
            // Works through the ShaderObjects service rather than commands, so no player has to
            // join.
            ShaderObjects objects = running.server.getServicesManager().load(ShaderObjects.class);
            Location at = new Location(running.server.getWorlds().get(0), 0, 70, 0);
            ShaderObject lamp = objects.spawn(at, LAMP).orElseThrow();
            // Pitch 30, yaw 90 and roll 10, then 0 and linear easing; no tick runs before the
            // read, so with 0 the new angles are already reported.
            lamp.turnTo(30, 90, 10, 0, Easing.LINEAR);
            // rotation() reads yaw, pitch, roll.
            assertArrayEquals(new float[] {90, 30, 10}, lamp.rotation());
        }
    }

    @Test
    void definitionsKeepTheirOrder() {
        // Reads straight from the test resources folder relative to the working directory, without
        // starting the plugin.
        ObjectDefinitions.Result read = ObjectDefinitions.parse(ContentLoader.read(Path.of("src/test/resources/objects")));
        assertEquals(List.of("demo:barrel", "demo:crate", "demo:drum", "demo:lamp"),
            read.objects().keySet().stream().map(ContentId::toString).toList());
    }

    /**
     * Takes the first ItemDisplay of the first world. With none it throws NoSuchElementException,
     * and every test that calls it has spawned a single object.
     */
    private static ItemDisplay display(Running running) {
        return running.server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class).iterator().next();
    }

    /** The state an object's item shows, from its custom model data colour. */
    private static int state(ItemDisplay display) {
        // The shift binds tighter than the mask, so this keeps bits 12 to 15 of the first colour:
        // 0x001000 gives 1, 0x000FFF gives 0.
        return display.getItemStack().getItemMeta().getCustomModelDataComponent().getColors().get(0).asRGB() >> 12 & 15;
    }

    /**
     * Strips colour codes from the last line received; an empty list throws.
     */
    private static String last(List<String> lines) {
        return ChatColor.stripColor(lines.get(lines.size() - 1));
    }

    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }
}
