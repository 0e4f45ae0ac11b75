/*
 * Checks the Puppets service end to end inside a Running server loaded with the rigs content. A
 * puppet is spawned where a joined player stands, and its item displays are read back from the
 * world, so a played clip or a held item shows up as a change on those entities. Both tests pick
 * displays by their position in the world's entity list, so they depend on the order in which the
 * puppet spawns them.
 */
package ai.resourcepack.engine.core.emote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.Puppet;
import ai.resourcepack.engine.api.PuppetOptions;
import ai.resourcepack.engine.api.Puppets;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PuppetsTest {

    @Test
    void aPuppetSpawnedThroughTheApiPlaysAnEmoteAndIsRemoved(@TempDir Path folder) {
        try (Running running = new Running(folder, "rigs")) {
            Player alex = running.server.join("Alex");
            Puppets puppets = running.server.getServicesManager().load(Puppets.class);
            Puppet puppet = puppets.spawn(alex.getLocation(), PuppetOptions.DEFAULT).orElseThrow();
            List<ItemDisplay> parts = displays(alex.getWorld());
            // Six displays make up the bare puppet, and the first in world order is the one the
            // test treats as the head.
            assertEquals(6, parts.size());
            ItemDisplay head = parts.get(0);
            Transformation still = head.getTransformation();
            // play reports true when the clip starts; five ticks later the head must have left the
            // transformation it was spawned with.
            assertTrue(puppet.play("wave", 0, 1, true, 0));
            running.run("tick 5");
            assertNotEquals(still, head.getTransformation());
            puppet.remove();
            // Removing the puppet takes away every display and also drops it from the service's
            // list.
            assertEquals(List.of(), displays(alex.getWorld()));
            assertTrue(puppets.all().isEmpty());
        }
    }

    @Test
    void holdingInTheMainHandDrawsTheItemInTheRightHand(@TempDir Path folder) {
        try (Running running = new Running(folder, "rigs")) {
            Player alex = running.server.join("Alex");
            Puppets puppets = running.server.getServicesManager().load(Puppets.class);
            Puppet puppet = puppets.spawn(alex.getLocation(), PuppetOptions.DEFAULT).orElseThrow();
            puppet.hold(true, new ItemStack(Material.DIAMOND));
            // Index 6 is the seventh display, the one hold adds after the six body parts.
            ItemDisplay held = displays(alex.getWorld()).get(6);
            assertEquals(ItemDisplay.ItemDisplayTransform.THIRDPERSON_RIGHTHAND, held.getItemDisplayTransform());
        }
    }

    /**
     * Collects every ItemDisplay in the world into a list that keeps the world's order, which the
     * index lookups in both tests rely on.
     */
    private static List<ItemDisplay> displays(World world) {
        return world.getEntitiesByClass(ItemDisplay.class).stream().toList();
    }
}
