/*
 * Drives the Mobs service, the spawner commands and natural-spawn replacement inside a Running
 * server loaded with the mobs content. Mobs come from the service or from a spawner made with /rp
 * spawner, and are then hurt, moved or unloaded while the test reads health, drops, chat replies
 * and the saved spawners.yml. Command replies are stripped of colour codes before they are
 * compared, and drops are compared through their ItemStack strings in world order.
 */
package ai.resourcepack.engine.core.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.core.Running;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WorldBehaviour;

class MobsTest {

    /**
     * orElseThrow makes a bad id fail the class load at once, not just inside one test.
     */
    private static final ContentId GOBLIN = ContentId.parse("demo:goblin").orElseThrow();
    private static final ContentId TROLL = ContentId.parse("demo:troll").orElseThrow();

    @Test
    void aMobSpawnsThroughTheApiTakesDamageAndDiesDroppingItsTable(@TempDir Path folder) {
        try (Running running = new Running(folder, "mobs")) {
            Player alex = running.server.join("Alex");
            Mobs mobs = running.server.getServicesManager().load(Mobs.class);
            LivingEntity troll = (LivingEntity) mobs.spawn(alex.getLocation(), TROLL).orElseThrow();
            assertEquals(Optional.of(TROLL), mobs.idOf(troll));
            // The troll starts at 40 health: 15 damage leaves 25, and 30 more takes it below zero,
            // so it dies.
            assertEquals(40, troll.getHealth());
            troll.damage(15, alex);
            assertEquals(25, troll.getHealth());
            troll.damage(30, alex);
            assertTrue(troll.isDead());
            // Its table drops exactly one stack of two diamonds.
            assertEquals(List.of("ItemStack{DIAMOND x 2}"), drops(alex.getWorld()));
            // The wisp file names a type that is no mob, so it must show up as a diagnostic tied
            // to that file.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d ->
                d.origin().equals("demo/mobs/wisp.yml") && d.message().startsWith("type: will_o_wisp is no mob")));
        }
    }

    @Test
    void aLaterMobOfTheSameIdThatExtendsAnotherReplacesTheEarlier(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "mobs")) {
            // A second file claiming the troll id, extending the goblin and setting health 50,
            // only takes effect after the reload.
            Files.writeString(running.plugin.getDataFolder().toPath().resolve("content/demo/mobs/troll2.yml"),
                    "id: troll\nextends: goblin\nhealth: 50\n");
            running.run("/rp reload");
            Player alex = running.server.join("Alex");
            LivingEntity troll = (LivingEntity) running.server.getServicesManager().load(Mobs.class)
                    .spawn(alex.getLocation(), TROLL).orElseThrow();
            // The later troll replaces the earlier one, so it takes the goblin's Zombie type and
            // its own 50 health.
            assertTrue(troll instanceof Zombie);
            assertEquals(50, troll.getHealth());
        }
    }

    @Test
    void aSpawnerMadeByCommandKeepsItsMobWhoseDropsComeInStacks(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "mobs")) {
            Player alex = running.server.join("Alex");
            // Creating the spawner answers with its one-mob default and a hint at the settings
            // that can be changed.
            assertEquals(List.of("Spawner cave keeps one demo:goblin here. Change it with /rp spawner set cave max-mobs 3,"
                + " cooldown, radius, leash-range..."), plain(running.run("/rp spawner create cave demo:goblin 0 64 10")));
            // Twenty ticks give the spawner time to put its one goblin in place.
            running.run("tick 20");
            assertEquals(List.of("1 spawner: cave (demo:goblin, 1/1)",
                    "cave (demo:goblin at world 0 64 10): 1/1 alive, 1 every 10s, radius 0, active within 32.",
                    "Spawner cave: max-mobs is 3."),
                plain(running.run("/rp spawner list", "/rp spawner info cave", "/rp spawner set cave max-mobs 3")));
            Path saved = running.plugin.getDataFolder().toPath().resolve("spawners.yml");
            // The set command writes the new limit to spawners.yml straight away.
            assertTrue(Files.readString(saved).contains("max-mobs: 3"));
            LivingEntity goblin = alex.getWorld().getLivingEntities().stream()
                .filter(e -> e instanceof Zombie).findFirst().orElseThrow();
            goblin.damage(100, alex);
            // The 100 sticks dropped come as a full stack of 64 and the remaining 36.
            assertEquals(List.of("ItemStack{STICK x 64}", "ItemStack{STICK x 36}"), drops(alex.getWorld()));
            running.run("tick 20", "/rp reload");
            // After a reload the spawner still lists 1/3, so max-mobs was read back from the file.
            assertEquals(List.of("1 spawner: cave (demo:goblin, 1/3)", "Removed spawner cave. Its mobs are still standing."),
                plain(running.run("/rp spawner list", "/rp spawner remove cave")));
            // Removing the spawner also removes it from spawners.yml, while its mobs stay in the
            // world.
            assertFalse(Files.readString(saved).contains("cave"));
        }
    }

    @Test
    void aMobInAnUnloadedChunkStillCountsForItsSpawner(@TempDir Path folder) {
        try (Running running = new Running(folder, "mobs")) {
            Player alex = running.server.join("Alex");
            running.run("/rp spawner create cave demo:goblin 0 64 10", "tick 20");
            LivingEntity goblin = alex.getWorld().getLivingEntities().stream()
                .filter(e -> e instanceof Zombie).findFirst().orElseThrow();
            // Block 170, 170 lies in chunk 10, 10 (170 / 16 rounds down to 10), the chunk unloaded
            // below.
            goblin.teleport(new Location(alex.getWorld(), 170, 64, 170));
            running.run("tick 20");
            WorldBehaviour.of(alex.getWorld()).unloadChunk(10, 10);
            // With cooldown 0 and 40 ticks, a spawner that lost count of the unloaded goblin would
            // spawn another one.
            running.run("/rp spawner set cave cooldown 0", "tick 40");
            // No zombie is left in the loaded world, and info still says 1/1 alive.
            assertTrue(alex.getWorld().getLivingEntities().stream().noneMatch(e -> e instanceof Zombie));
            assertEquals(List.of("cave (demo:goblin at world 0 64 10): 1/1 alive, 1 every 0s, radius 0, active within 32."),
                plain(running.run("/rp spawner info cave")));
        }
    }

    @Test
    void namespacedAndBareBiomePatternsLetAMobTakeANaturalSpawn(@TempDir Path folder) {
        try (Running running = new Running(folder, "mobs")) {
            World world = running.server.getWorlds().get(0);
            Zombie vanilla = world.spawn(new Location(world, 0, 64, 0), Zombie.class);
            // A vanilla zombie spawned naturally is taken away and a goblin stands in its place.
            running.server.getPluginManager().callEvent(new CreatureSpawnEvent(vanilla, CreatureSpawnEvent.SpawnReason.NATURAL));
            running.run("tick 1");
            assertFalse(vanilla.isValid());
            Mobs mobs = running.server.getServicesManager().load(Mobs.class);
            assertEquals(List.of(Optional.of(GOBLIN)), world.getLivingEntities().stream().map(mobs::idOf).toList());
            // A bare pattern plains has to match the namespaced biome key minecraft:plains.
            assertTrue(SpawnRules.where(new EntityInfo.Spawning(1, List.of(), List.of(), List.of("plains"), 0, 15, "any", 4, 1, 1),
                "world", "minecraft:plains", 0, 0));
        }
    }

    /**
     * Each dropped item as its ItemStack string, in world order.
     */
    private static List<String> drops(World world) {
        return world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().toString()).toList();
    }

    /**
     * Removes colour codes so the replies can be compared as plain text.
     */
    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }
}
