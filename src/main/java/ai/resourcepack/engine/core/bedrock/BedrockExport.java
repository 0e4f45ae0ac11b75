package ai.resourcepack.engine.core.bedrock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Writes the Bedrock bundle for one run: the {@code .mcpack} itself and the matching Geyser mappings.
 *
 * <p>A step that bundled nothing removes its file, while a bundle that came out unchanged leaves its
 * file untouched.
 */
public final class BedrockExport {

    private BedrockExport() {
    }

    public record Written(Path pack, Path mappings, boolean packChanged, boolean mappingsChanged) {
    }

    /**
     * Writes the result's pack and mappings under their fixed per-bundle names, removing what the result
     * no longer supports. Unchanged files are not rewritten.
     */
    public static Written write(BedrockContent.Result result, Path packsDir, Path mappingsDir, String bundle)
            throws IOException {
        // A null or empty bundle falls back to "main". For example, bundle "x" gives
        // rpengine-x.mcpack and rpengine-x.json.
        String name = "rpengine-" + (bundle == null || bundle.isEmpty() ? "main" : bundle);
        Path pack = packsDir.resolve(name + ".mcpack");
        Path mappings = mappingsDir.resolve(name + ".json");
        if (result == null || result.empty()) {
            // Nothing to export means both files are removed. Each flag is true only if a file was
            // actually deleted.
            return new Written(null, null, Files.deleteIfExists(pack), Files.deleteIfExists(mappings));
        }
        Files.createDirectories(packsDir);
        // Sizes are compared before contents, and a missing target counts as changed.
        boolean packChanged = !sameBytes(result.file(), pack);
        if (packChanged) {
            // Temp-then-move, so the pack is never seen half-written.
            Path temp = packsDir.resolve(name + ".mcpack.tmp");
            Files.copy(result.file(), temp, StandardCopyOption.REPLACE_EXISTING);
            // The temp file sits beside the target so the atomic move stays on one filesystem.
            // Where atomic moves are unsupported, this throws.
            Files.move(temp, pack, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        if (result.items().isEmpty()) {
            // A pack with no mapped items deletes any stale mappings file.
            return new Written(pack, null, packChanged, Files.deleteIfExists(mappings));
        }
        Files.createDirectories(mappingsDir);
        byte[] json = GeyserMappings.json(result.items()).getBytes(StandardCharsets.UTF_8);
        // The mappings file is rewritten only when its bytes differ from the freshly rendered
        // JSON.
        boolean mappingsChanged = !Files.isRegularFile(mappings) || !Arrays.equals(Files.readAllBytes(mappings), json);
        if (mappingsChanged) {
            Files.write(mappings, json);
        }
        return new Written(pack, mappings, packChanged, mappingsChanged);
    }

    private static boolean sameBytes(Path a, Path b) throws IOException {
        return Files.isRegularFile(b) && Files.size(a) == Files.size(b) && Files.mismatch(a, b) == -1;
    }
}
