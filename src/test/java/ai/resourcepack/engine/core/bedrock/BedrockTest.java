/*
 * Exercises the Bedrock export. Each test loads the bedrock content, lets the start-up build write
 * output/bedrock, then changes files or content and runs /rp reload. It then checks the files and
 * the BedrockExportEvent that the rebuild fires. listen is registered after start-up, so
 * events.get(0) is the reload's event. One test also enables Geyser first and watches what a
 * Bedrock player is sent while a rigged mob walks.
 */
package ai.resourcepack.engine.core.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.api.event.BedrockExportEvent;
import ai.resourcepack.engine.core.Running;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipFile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.platform.spigot.GeyserSpigotPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BedrockTest {

    @Test
    void theBuildWritesTheBedrockPackAndItsMappingsAndTellsOfIt(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "bedrock")) {
            List<BedrockExportEvent> events = listen(running);
            Path out = running.plugin.getDataFolder().toPath().resolve("output/bedrock");
            // Deleting the start-up output makes the reload write both files anew, so packChanged
            // and mappingsChanged must both be true.
            Files.delete(out.resolve("rpengine-main.mcpack"));
            Files.delete(out.resolve("rpengine-main.json"));
            running.run("/rp reload");
            BedrockExportEvent event = events.get(0);
            assertEquals(Optional.of(out.resolve("rpengine-main.mcpack")), event.pack());
            assertEquals(Optional.of(out.resolve("rpengine-main.json")), event.mappings());
            // 1.0.1 is the same version the manifest must hold as [1,0,1] below.
            assertEquals(Optional.of("1.0.1"), event.version());
            assertTrue(event.packChanged() && event.mappingsChanged());
            try (ZipFile pack = new ZipFile(out.resolve("rpengine-main.mcpack").toFile())) {
                String entity = text(pack, "entity/arena_golem.entity.json");
                // The entity JSON is matched with no space after the colon, while the mappings
                // file further down is matched with one.
                assertTrue(entity.contains("\"identifier\":\"rpengine:mob_1\""), entity);
                assertTrue(text(pack, "animations/arena_golem.animation.json").contains("animation.rpengine.arena_golem.walk"));
                assertNotNull(pack.getEntry("textures/items/arena_ruby.png"));
                assertTrue(text(pack, "manifest.json").contains("\"version\":[1,0,1]"));
            }
            String mappings = Files.readString(out.resolve("rpengine-main.json"));
            assertTrue(mappings.contains("\"model\": \"arena:ruby\"") && mappings.contains("\"bedrock_identifier\": \"rpengine:arena_ruby\"")
                    && mappings.contains("\"slot\": \"head\""), mappings);
        }
    }

    @Test
    void anUnchangedRebuildWritesNothingNew(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "bedrock")) {
            List<BedrockExportEvent> events = listen(running);
            Path pack = running.plugin.getDataFolder().toPath().resolve("output/bedrock/rpengine-main.mcpack");
            // Setting the pack's time to the epoch makes any rewrite visible. An unchanged rebuild
            // must leave the time as it is, and its event must report no change while still giving
            // version 1.0.1.
            Files.setLastModifiedTime(pack, FileTime.fromMillis(0));
            running.run("/rp reload");
            assertEquals(FileTime.fromMillis(0), Files.getLastModifiedTime(pack));
            assertFalse(events.get(0).changed());
            assertEquals(Optional.of("1.0.1"), events.get(0).version());
        }
    }

    @Test
    void aBedrockViewerSeesARiggedMobAsItsCustomEntity(@TempDir Path folder) {
        // The Geyser plug-in is made and enabled before the engine, and its packs folder must then
        // hold the engine's pack.
        try (Running running = new Running(folder, "bedrock", GeyserSpigotPlugin::new)) {
            assertEquals(400, GeyserImpl.getInstance().defined.size());
            assertTrue(Files.isRegularFile(folder.resolve("plugins/Geyser-Spigot/packs/rpengine-main.mcpack")));
            // Steve is looked up by name right after this console line, and the golem is spawned
            // at his location through the Mobs service.
            running.run("bedrock Steve");
            Player steve = running.server.getPlayerExact("Steve");
            Entity golem = running.server.getServicesManager().load(Mobs.class)
                    .spawn(steve.getLocation(), ContentId.parse("arena:golem").orElseThrow()).orElseThrow();
            // sent returns the player's live list, so lines sent during the later ticks also show
            // up in it.
            running.run("tick 5");
            List<String> sent = running.sent(steve);
            assertTrue(sent.stream().anyMatch(s -> s.startsWith("bedrock spawn rpengine:mob_1 ")), String.join("\n", sent));
            assertTrue(sent.stream().anyMatch(s -> s.startsWith("bedrock metadata rpengine:mob_1 ") && s.contains(" visible")));
            // Ten moves of 0.1 blocks, each followed by a tick, walk the golem one block so a walk
            // animation is sent.
            for (int i = 0; i < 10; i++) {
                golem.teleport(golem.getLocation().add(0.1, 0, 0));
                running.run("tick 1");
            }
            assertTrue(sent.stream().anyMatch(s -> s.contains("animation=animation.rpengine.arena_golem.walk")));
        }
    }

    @Test
    void aLoadWithNothingForBedrockRemovesItsFiles(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "bedrock")) {
            List<BedrockExportEvent> events = listen(running);
            Path content = running.plugin.getDataFolder().toPath().resolve("content/arena");
            // With these four files gone, the reload has nothing for Bedrock. The old pack and
            // mappings must then be deleted, and the event must carry no pack while still counting
            // as changed.
            for (String file : List.of("items/ruby.yml", "items/helmet.yml", "items/golem.yml", "mobs/golem.yml")) Files.delete(content.resolve(file));
            running.run("/rp reload");
            Path out = running.plugin.getDataFolder().toPath().resolve("output/bedrock");
            assertFalse(Files.exists(out.resolve("rpengine-main.mcpack")) || Files.exists(out.resolve("rpengine-main.json")));
            assertTrue(events.get(0).pack().isEmpty() && events.get(0).changed());
        }
    }

    /**
     * Collects every BedrockExportEvent in the order it is fired, registered against the engine
     * plug-in.
     */
    private static List<BedrockExportEvent> listen(Running running) {
        List<BedrockExportEvent> events = new ArrayList<>();
        running.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(BedrockExportEvent event) {
                events.add(event);
            }
        }, running.plugin);
        return events;
    }

    /**
     * Reads a zip entry as UTF-8. A missing entry makes getEntry return null and getInputStream
     * throw, which fails the test.
     */
    private static String text(ZipFile zip, String path) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(path)).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
