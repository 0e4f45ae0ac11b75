/*
 * Spawns a rigged mob through the Mobs service and watches the item displays riding it over
 * scripted ticks. Moving it a little each tick has to switch it to the walk state and change a
 * bone's pose. Damage past its health has to start a death clip that keeps changing the pose and
 * ends with every part removed from the world.
 */
package ai.resourcepack.engine.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BoundModelsTest {

    @Test
    void aRiggedMobWearsAPartPerBoneAndPlaysItsWalkAndDeathClips(@TempDir Path folder) {
        try (Running running = new Running(folder, "rigs")) {
            Player alex = running.server.join("Alex");
            Mobs mobs = running.server.getServicesManager().load(Mobs.class);
            LivingEntity golem = (LivingEntity) mobs.spawn(alex.getLocation(), ContentId.parse("zoo:golem").orElseThrow()).orElseThrow();
            // Every passenger is cast to ItemDisplay, so any other rider fails the test with a
            // ClassCastException.
            List<ItemDisplay> parts = golem.getPassengers().stream().map(ItemDisplay.class::cast).toList();
            assertEquals(2, parts.size());
            assertNotNull(running.packEntry("assets/zoo/items/rig/golem/head.json"));
            // The second passenger is the one the test follows as the head.
            ItemDisplay head = parts.get(1);
            Transformation rest = head.getTransformation();
            // Ten steps of 0.1 move the golem one block, a tick apart, which is enough to make it
            // count as walking.
            for (int i = 0; i < 10; i++) {
                golem.teleport(golem.getLocation().add(0.1, 0, 0));
                running.run("tick 1");
            }
            assertEquals(Optional.of(MobState.WALK), mobs.state(golem));
            Transformation walking = head.getTransformation();
            assertNotEquals(rest, walking);
            golem.damage(100, alex);
            running.run("tick 4");
            // Four ticks into dying, the pose is taken and must have changed again after six more
            // ticks.
            Transformation dying = head.getTransformation();
            running.run("tick 6");
            assertNotEquals(dying, head.getTransformation());
            running.run("tick 12");
            // Twelve ticks later the clip is over and none of the parts remain.
            assertFalse(head.isValid());
            assertTrue(parts.stream().noneMatch(ItemDisplay::isValid));
        }
    }
}
