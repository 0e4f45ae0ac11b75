package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.LoadReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * The files of the loaded content packs, by namespace and the path inside that pack's folder, for
 * the areas that read a source file (a Blockbench model) rather than a definition.
 */
public final class PackFiles {

    private final Map<String, Path> packs;

    public PackFiles(LoadReport loaded) {
        this.packs = loaded.packs();
    }

    /** The file's bytes, or empty when the pack has no such file or it cannot be read. */
    public Optional<byte[]> read(String namespace, String path) {
        Path folder = namespace == null || path == null ? null : packs.get(namespace);
        if (folder == null) return Optional.empty();
        Path file = folder.resolve(path).normalize();
        // A path that climbs out of the pack's folder reads nothing.
        if (!file.startsWith(folder.normalize()) || !Files.isRegularFile(file)) return Optional.empty();
        try {
            return Optional.of(Files.readAllBytes(file));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
