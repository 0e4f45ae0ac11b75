/*
 * Places model content by driving a joined player through Running commands, then checks the
 * spawned ItemDisplay and Interaction entities, the events fired, the adjust commands and
 * furnace-like ovens. placed must come first in each test, since it joins Alex and puts the item
 * down, and all reads entities from the first world only. Ovens are checked across ticks, across a
 * disable and enable of the plug-in with a chunk away, and for a particle warning that is logged
 * only once.
 */
package ai.resourcepack.engine.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.event.ModelBreakEvent;
import ai.resourcepack.engine.api.event.ModelPlaceEvent;
import ai.resourcepack.engine.api.event.ModelPlacedEvent;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WorldBehaviour;

class ModelsTest {

    private static final ContentId LAMP = ContentId.parse("demo:lamp").orElseThrow();

    /** Alex holds a model's item and puts it on the block under 0 64 3, in front of where Alex stands. */
    private static Player placed(Running running, String model, int x, int z) {
        running.server.join("Alex");
        running.run("op Alex", "api Items create demo:" + model, "hold Alex $", "place Alex " + x + " 63 " + z);
        return running.server.getPlayerExact("Alex");
    }

    private static <T extends Entity> Collection<T> all(Running running, Class<T> type) {
        return running.server.getWorlds().get(0).getEntitiesByClass(type);
    }

    @Test
    void alexPutsALampDownAndTakesItBack(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            List<String> fired = new ArrayList<>();
            // The listener records the events in the order they fire.
            running.server.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(ModelPlaceEvent event) { fired.add("place " + event.id()); }
                @EventHandler public void on(ModelPlacedEvent event) { fired.add("placed " + event.placement().hitbox().getLocation().getBlockY()); }
                @EventHandler public void on(ModelBreakEvent event) { fired.add("break " + event.model()); }
            }, running.plugin);
            Player alex = placed(running, "lamp", 0, 3);
            ItemDisplay display = all(running, ItemDisplay.class).iterator().next();
            Interaction hitbox = all(running, Interaction.class).iterator().next();
            // Placed facing Alex, the lamp's display has yaw 180 and a hitbox two blocks high.
            assertEquals(180f, display.getLocation().getYaw());
            assertEquals(2f, hitbox.getInteractionHeight());
            // Placing uses up the single item in Alex's hand.
            assertTrue(alex.getInventory().getItemInMainHand().getType().isAir());

            running.run("break Alex 0 64 3");
            assertEquals(List.of("place demo:lamp", "placed 64", "break demo:lamp"), fired);
            assertTrue(all(running, ItemDisplay.class).isEmpty() && all(running, Interaction.class).isEmpty());
            Items items = running.server.getServicesManager().load(Items.class);
            // Breaking gives the lamp item back somewhere in Alex's inventory.
            assertTrue(Arrays.stream(alex.getInventory().getContents()).filter(Objects::nonNull).anyMatch(stack -> items.is(stack, LAMP)));
        }
    }

    @Test
    void adjustMovesTurnsSizesCentresAndResetsTheLamp(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            Player alex = placed(running, "lamp", 0, 3);
            ItemDisplay display = all(running, ItemDisplay.class).iterator().next();
            running.run("Alex: /rp adjust", "Alex: /rp adjust move left 4", "Alex: /rp adjust turn 90", "Alex: /rp adjust size 2");
            // Here move left 4 takes x from 0.5 to 0.75, turn 90 takes yaw from 180 to 270, and
            // size 2 doubles both the scale and the hitbox height from 2 to 4.
            assertEquals(0.75, display.getLocation().getX());
            assertEquals(270f, display.getLocation().getYaw());
            assertEquals(2f, display.getTransformation().getScale().x());
            assertEquals(4f, all(running, Interaction.class).iterator().next().getInteractionHeight());
            // The lamp's cubes stand a quarter block off its middle; turned to 270 that is towards -z, at size 2 half a block.
            running.run("Alex: /rp adjust centre");
            // Centre puts x back at 0.5 and moves z from 3.5 to 4.0, the half block the comment
            // above works out.
            assertEquals(0.5, display.getLocation().getX());
            assertEquals(4.0, display.getLocation().getZ());
            running.run("Alex: /rp adjust reset");
            // Reset undoes every change and gives back the placed position, yaw 180 and scale 1.
            assertEquals(3.5, display.getLocation().getZ());
            assertEquals(180f, display.getLocation().getYaw());
            assertEquals(1f, display.getTransformation().getScale().x());
            running.run("Alex: /rp adjust done", "Alex: /rp adjust turn 90");
            assertTrue(running.sent(alex).stream().anyMatch(line -> line.endsWith("Done adjusting.")));
            // Once adjusting is done, a further turn leaves the yaw at 180.
            assertEquals(180f, display.getLocation().getYaw());
        }
    }

    @Test
    void anOvenSmeltsOreOverTicksAndGivesIngotsAndExperience(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            Player alex = placed(running, "oven", 2, 0);
            // Alex opens the oven, puts two ores in slot 0 and coal in slot 1, and 100 ticks pass.
            running.run("use Alex 2 64 0", "slot Alex 0 iron_ore 2", "slot Alex 1 coal", "tick 100");
            // Speed 2 halves the ore's 200 ticks.
            assertEquals(new ItemStack(Material.IRON_INGOT, 1), alex.getOpenInventory().getTopInventory().getItem(2));
            running.run("tick 100", "click Alex 2", "tick 1");
            assertTrue(Arrays.asList(alex.getInventory().getContents()).contains(new ItemStack(Material.IRON_INGOT, 2)));
            // Two ores give 1.4 experience: one point, and a second four times in ten.
            int experience = all(running, ExperienceOrb.class).stream().mapToInt(ExperienceOrb::getExperience).sum();
            // Either total counts, since whether the second point comes is down to chance.
            assertTrue(experience == 1 || experience == 2, String.valueOf(experience));
        }
    }

    @Test
    void ovensLeftCookingGoOnAfterThePlugInIsEnabledAgain(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            Player alex = placed(running, "oven", 2, 0);
            // The second oven at x 18 lies in chunk 1, 0, the chunk unloaded while the plug-in is
            // enabled again.
            placed(running, "oven", 18, 0);
            running.run("use Alex 2 64 0", "slot Alex 0 iron_ore 2", "slot Alex 1 coal",
                    "use Alex 18 64 0", "slot Alex 0 iron_ore 2", "slot Alex 1 coal", "tick 10");
            running.server.getPluginManager().disablePlugin(running.plugin);
            // The second oven's chunk is away while the plug-in starts again, and comes back after.
            WorldBehaviour world = WorldBehaviour.of(alex.getWorld());
            world.unloadChunk(1, 0);
            running.server.enable(running.plugin);
            world.loadChunk(1, 0);
            // Nobody opens them until both ores in each are done.
            running.run("tick 200", "use Alex 2 64 0");
            assertEquals(new ItemStack(Material.IRON_INGOT, 2), alex.getOpenInventory().getTopInventory().getItem(2));
            running.run("use Alex 18 64 0");
            assertEquals(new ItemStack(Material.IRON_INGOT, 2), alex.getOpenInventory().getTopInventory().getItem(2));
        }
    }

    @Test
    void aParticleAFurnaceCannotShowStaysOffWhenItIsOpenedAgain(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            List<String> warnings = new ArrayList<>();
            // The handler gathers every message the plug-in logs.
            running.plugin.getLogger().addHandler(new Handler() {
                @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            placed(running, "forge", 2, 0);
            // The forge is opened twice, yet the dust warning must be logged only once.
            running.run("use Alex 2 64 0", "slot Alex 0 iron_ore", "slot Alex 1 coal", "tick 3", "use Alex 2 64 0", "tick 3");
            assertEquals(1, warnings.stream().filter(w -> w.equals("Particle dust cannot be used on a furnace.")).count());
        }
    }

    @Test
    void aCancelledPlaceLeavesNothingAndKeepsTheItem(@TempDir Path folder) {
        try (Running running = new Running(folder, "models")) {
            running.server.getPluginManager().registerEvents(new Listener() {
                // Cancelling every ModelPlaceEvent stops any placement.
                @EventHandler public void on(ModelPlaceEvent event) { event.setCancelled(true); }
            }, running.plugin);
            Player alex = placed(running, "lamp", 0, 3);
            assertTrue(all(running, Interaction.class).isEmpty() && all(running, ItemDisplay.class).isEmpty());
            // The item stays in Alex's hand when the place is cancelled.
            assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        }
    }
}
