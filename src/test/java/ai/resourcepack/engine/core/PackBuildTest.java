/*
 * Checks the resource pack the plugin builds: where the zip is written, that its SHA-1 matches the
 * file's bytes, and how reloads change or keep that hash and announce themselves through
 * PackBuildEvent. Further tests cover contributors that add files and overlays, merged packs, a
 * shader clash reported to an op, and PackSquash turned on but absent. Most tests start a harness
 * on the pack fixture in a temporary folder, read results from the plugin's packs list and open
 * the zip through entry to compare file contents.
 */
package ai.resourcepack.engine.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.Packs;
import ai.resourcepack.engine.api.event.PackBuildEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipFile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackBuildTest {

    @Test
    void startWritesTheZipIntoTheDataFolder(@TempDir Path folder) throws Exception {
        try (Running running = new Running(folder, "pack")) {
            Path zip = running.plugin.getDataFolder().toPath().resolve("output/main.zip");
            BuiltPack pack = running.plugin.packs().get(0);
            assertEquals(zip, pack.file());
            // The published hash is the lowercase hex SHA-1 of the zip's bytes, so a client can
            // check the file it downloads against it.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip))), pack.sha1());
            assertNotNull(entry(pack, "assets/demo/textures/item/gem.png"));
            // The Packs service registered with the server lists exactly the one built pack.
            assertEquals(List.of(pack), running.server.getServicesManager().load(Packs.class).all());
        }
    }

    @Test
    void reloadAfterAChangeGivesANewSha1AndFiresPackBuildEvent(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "pack")) {
            List<PackBuildEvent> heard = listen(running);
            String before = running.plugin.packs().get(0).sha1();
            // Overwriting the fixture's gem texture with different bytes must change the zip and
            // so its SHA-1.
            Files.writeString(running.plugin.getDataFolder().toPath().resolve("content/demo/assets/demo/textures/item/gem.png"),
                    "another gem");
            running.run("/rp reload");
            assertNotEquals(before, running.plugin.packs().get(0).sha1());
            assertEquals(1, heard.size());
            // One reload fires one event, and it names the main pack, the one written to
            // output/main.zip, as changed.
            assertTrue(heard.get(0).changed("main"));
        }
    }

    @Test
    void unchangedReloadGivesTheSameSha1(@TempDir Path folder) {
        try (Running running = new Running(folder, "pack")) {
            List<PackBuildEvent> heard = listen(running);
            String before = running.plugin.packs().get(0).sha1();
            running.run("/rp reload");
            // Rebuilding identical content yields an identical zip, so the hash is stable and the
            // event names no changed pack.
            assertEquals(before, running.plugin.packs().get(0).sha1());
            assertTrue(heard.get(0).changed().isEmpty());
        }
    }

    @Test
    void contributorsSeeWhatIsWrittenAndDeclareTheirOverlays(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "pack")) {
            // The contributor can read an entry already written, here the gem texture, add a copy
            // under fx, declare fx an overlay for formats 18 to 34 and raise a warning.
            running.plugin.packBuilder().register("test", (bundle, report, into) -> {
                into.add("fx/assets/demo/copy.png", into.read("assets/demo/textures/item/gem.png").orElseThrow());
                into.overlay("fx", 18, 34);
                into.warn("demo/test", "fx", "said");
            });
            running.run("/rp reload");
            BuiltPack pack = running.plugin.packs().get(0);
            // The copy holds the fixture texture's text gem, showing the read returned the content
            // pack's bytes.
            assertEquals("gem", entry(pack, "fx/assets/demo/copy.png"));
            // The declared overlay is written into pack.mcmeta with its format range as a
            // two-number array and its directory.
            assertTrue(entry(pack, "pack.mcmeta").contains("{\"formats\":[18,34],\"directory\":\"fx\"}"));
            // Baking puppets rebuilds the pack without a reload; the contributor's warning is kept once.
            running.run("api Puppets bake", "tick 1");
            // The warning is counted across the reload and the bake-triggered rebuild; exactly one
            // copy must remain.
            assertEquals(1, running.plugin.report().diagnostics().stream().filter(d -> d.message().equals("said")).count());
        }
    }

    @Test
    void mergedPacksGoInAndTheContentPacksWin(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "pack")) {
            // The merged pack sits beside the plugin's data folder, and the configured path
            // Other/pack is resolved from there.
            Path other = running.plugin.getDataFolder().toPath().resolveSibling("Other/pack");
            Files.createDirectories(other.resolve("assets/demo/textures/item"));
            Files.createDirectories(other.resolve("assets/other"));
            Files.writeString(other.resolve("assets/demo/textures/item/gem.png"), "their gem");
            Files.writeString(other.resolve("assets/other/note.txt"), "theirs");
            running.plugin.getConfig().set("pack.merge", List.of("Other/pack"));
            running.plugin.saveConfig();
            running.run("/rp reload");
            BuiltPack pack = running.plugin.packs().get(0);
            assertEquals("theirs", entry(pack, "assets/other/note.txt"));
            // note.txt exists only in the merged pack and goes in; gem.png exists in both, and the
            // content pack's gem beats their gem.
            assertEquals("gem", entry(pack, "assets/demo/textures/item/gem.png"));
        }
    }

    @Test
    void anOpWhoJoinsAfterAShaderClashWasFoundIsToldOfIt(@TempDir Path folder) throws IOException {
        // The other pack is written before the harness starts, so it is already present when the
        // textfx fixture's pack is first built.
        Path other = Files.createDirectories(folder.resolve("plugins/Other/pack/assets/minecraft/shaders/core"));
        Files.writeString(folder.resolve("plugins/Other/pack/pack.mcmeta"), "{\"pack\":{\"pack_format\":46}}");
        for (String file : List.of("rendertype_text.vsh", "rendertype_text.fsh")) Files.writeString(other.resolve(file), "void main() {}");
        try (Running running = new Running(folder, "textfx")) {
            // Alex joins, is made an op, leaves and joins again; the clash notice must be among
            // the lines he was sent.
            running.run("join Alex", "op Alex", "quit Alex", "join Alex");
            assertTrue(running.sent(running.server.getPlayerExact("Alex")).stream()
                    .anyMatch(line -> line.contains("Other/pack replaces the same shader as RP Engine's main pack")));
        }
    }

    @Test
    void packSquashTurnedOnButMissingIsReportedAndThePackServedAsBuilt(@TempDir Path folder) {
        try (Running running = new Running(folder, "pack")) {
            List<String> logged = new ArrayList<>();
            // Collects every message the plugin logs, so the PackSquash notice can be found by its
            // opening words.
            running.plugin.getLogger().addHandler(new Handler() {
                @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
                @Override public void flush() { }
                @Override public void close() { }
            });
            BuiltPack built = running.plugin.packs().get(0);
            running.plugin.getConfig().set("pack.packsquash.enabled", true);
            running.plugin.saveConfig();
            running.run("/rp reload");
            // With PackSquash turned on but unavailable, the pack kept is equal to the one built
            // before the change.
            assertEquals(built, running.plugin.packs().get(0));
            assertTrue(logged.stream().anyMatch(line -> line.startsWith("PackSquash is turned on")), logged.toString());
        }
    }

    /**
     * Registers a listener on the server's plugin manager and returns the live list it fills, so
     * events from later commands appear in it.
     */
    private static List<PackBuildEvent> listen(Running running) {
        List<PackBuildEvent> heard = new ArrayList<>();
        running.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(PackBuildEvent event) {
                heard.add(event);
            }
        }, running.plugin);
        return heard;
    }

    /**
     * Opens the zip afresh on each call and returns the entry as UTF-8 text, or null when the path
     * is absent.
     */
    private static String entry(BuiltPack pack, String path) throws IOException {
        try (ZipFile zip = new ZipFile(pack.file().toFile())) {
            return zip.getEntry(path) == null ? null
                    : new String(zip.getInputStream(zip.getEntry(path)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
