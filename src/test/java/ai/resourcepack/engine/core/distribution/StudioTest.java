/*
 * Checks content from a Studio folder: the list commands for transitions, VFX and 3D objects, the
 * diagnostics for entries that are left out, and /rp distribute off --keep turning a mirrored
 * folder into the admin's own. Replies are compared after ChatColor codes are stripped. The last
 * test zips PUBLISHED, installs the zip through the plug-in's StudioPackMirror, and reloads both
 * before and after distribute off.
 */
package ai.resourcepack.engine.core.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.core.Running;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StudioTest {

    /**
     * The folder the distribute test zips; entry names are taken relative to it.
     */
    private static final Path PUBLISHED = Path.of("src/test/resources/studio/studio-demo");

    @Test
    void theListsShowTheStudioFoldersEntries(@TempDir Path folder) {
        try (Running running = new Running(folder, "studio")) {
            // Each reply is compared line for line, a header then one indented entry, so any
            // change in wording or counts fails here.
            assertEquals(List.of("Transitions · 1 transition, play one with /rp transition <name>",
                    "  studio:fade - Fade · 0.5s in, 1s hold, 0.5s out"), plain(running.run("/rp transitions")));
            assertEquals(List.of("VFX · 1 effect, play one with /rp cast <name>", "  studio:sparks - Sparks · 1.5s · Studio"),
                    plain(running.run("/rp vfx")));
            assertEquals(List.of("1 3D object:", "  studio:lantern - 1.5 blocks, states off, on"),
                    plain(running.run("/rp objects")));
        }
    }

    @Test
    void aTransitionWhoseCoverIsNoColourIsLeftOut(@TempDir Path folder) {
        try (Running running = new Running(folder, "studio")) {
            // The error must come from studio-content.json under studio-demo and name the entry,
            // and the list must then leave blush out.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.error()
                    && d.origin().equals("studio-demo/studio-content.json") && d.where().equals("transitions studio:blush")
                    && d.message().startsWith("inColor and outColor must be #rrggbb.")));
            assertFalse(text(running.run("/rp transitions")).contains("blush"));
        }
    }

    @Test
    void aVfxWithNothingToDrawIsLeftOutSayingSoOnce(@TempDir Path folder) {
        try (Running running = new Running(folder, "studio")) {
            // The blank entry is matched by where and by its exact message.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.error()
                    && d.where().equals("vfx studio:blank") && d.message().equals("Nothing in it can be drawn. Left out.")));
        }
    }

    @Test
    void distributeOffKeepLeavesTheFolderAsTheAdminsOwn(@TempDir Path folder) throws IOException {
        // The server runs in a subfolder so the zip can sit beside it in the temporary folder.
        try (Running running = new Running(folder.resolve("server"), null)) {
            StudioPackMirror mirror = running.plugin.mirror();
            // install must leave the pack in content/studio-demo with a README in it; its last
            // argument is null here.
            mirror.install(zip(folder.resolve("published.zip")), "demo", "r1", null);
            Path published = running.plugin.getDataFolder().toPath().resolve("content/studio-demo");
            assertTrue(Files.exists(published.resolve(StudioPackMirror.README)));
            running.run("/rp reload");
            assertEquals(List.of("content/studio-demo/ is your own now: Studio no longer updates it."),
                    plain(running.run("/rp distribute off --keep")));
            // After --keep the mirror has no folder and the README is gone, but the content file
            // stays, so the next reload still lists studio:fade.
            assertNull(mirror.folder());
            assertFalse(Files.exists(published.resolve(StudioPackMirror.README)));
            assertTrue(Files.exists(published.resolve(StudioPackMirror.CONTENT_FILE)));
            running.run("/rp reload");
            assertTrue(text(running.run("/rp transitions")).contains("studio:fade"));
        }
    }

    /** The published pack as Studio sends it: a zip of the folder. */
    private static Path zip(Path to) throws IOException {
        // Only regular files become entries. Backslashes are turned into slashes so entry names
        // are the same on every platform.
        try (OutputStream out = Files.newOutputStream(to); ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(PUBLISHED)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(PUBLISHED.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
            }
        }
        return to;
    }

    /**
     * Joins the stripped lines with newlines for contains checks.
     */
    private static String text(List<String> lines) {
        return String.join("\n", plain(lines));
    }

    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }
}
