/*
 * Checks pack-building rules without a running server. DeterministicZip output must not depend on
 * the order entries are added, PlainPack.extract must keep entries inside its target, and
 * LowercasePaths.complete must lower paths, rewrite references to them and report clashes.
 */
package ai.resourcepack.engine.core.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackRulesTest {

    @Test
    void theSameEntriesInAnyOrderGiveTheSameZip(@TempDir Path folder) throws IOException {
        DeterministicZip first = new DeterministicZip();
        first.add("b.txt", bytes("b"));
        first.add("a.txt", bytes("a"));
        DeterministicZip second = new DeterministicZip();
        second.add("a.txt", bytes("a"));
        second.add("b.txt", bytes("b"));
        // writeTo returns the SHA-1 of what it wrote; both that hash and the raw file bytes must
        // match across the two orders.
        String sha1 = first.writeTo(folder.resolve("one.zip"));
        assertEquals(sha1, second.writeTo(folder.resolve("two.zip")));
        assertArrayEquals(Files.readAllBytes(folder.resolve("one.zip")), Files.readAllBytes(folder.resolve("two.zip")));
    }

    @Test
    void extractIntoATargetThatIsNotNormalisedWritesTheEntries(@TempDir Path folder) throws IOException {
        Path zip = folder.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The third name climbs out of the target folder. Each entry's content is its own
            // name.
            for (String name : List.of("pack.mcmeta", "assets/demo/a.txt", "../escape.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(bytes(name));
            }
        }
        // The target holds a .. segment that resolves to folder/demo; extract still reports
        // success, writes the normal entry there and writes nothing above the target.
        assertTrue(PlainPack.extract(zip, folder.resolve("x/../demo")));
        assertTrue(Files.isRegularFile(folder.resolve("demo/assets/demo/a.txt")));
        assertFalse(Files.exists(folder.resolve("escape.txt")));
    }

    @Test
    void capitalisedPathsAreLoweredAndTheirReferencesFollow() {
        DeterministicZip zip = new DeterministicZip();
        zip.add("assets/demo/textures/item/Gem.png", bytes("gem"));
        zip.add("assets/demo/textures/item/taken.png", bytes("one"));
        // Taken.png lowers to the same path as taken.png, so it is reported as a clash under its
        // namespace, demo.
        zip.add("assets/demo/textures/item/Taken.png", bytes("two"));
        zip.add("assets/demo/models/item/gem.json", bytes("{\"textures\":{\"layer0\":\"demo:item/Gem\"}}"));
        LowercasePaths.Result result = LowercasePaths.complete(zip);
        // The model's layer0 reference demo:item/Gem is rewritten along with the renamed texture.
        assertTrue(zip.has("assets/demo/textures/item/gem.png"));
        assertEquals("{\"textures\":{\"layer0\":\"demo:item/gem\"}}",
                new String(zip.get("assets/demo/models/item/gem.json"), StandardCharsets.UTF_8));
        assertEquals(List.of("assets/demo/textures/item/Taken.png"), result.clashes().get("demo"));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
