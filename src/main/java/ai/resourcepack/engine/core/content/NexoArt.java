package ai.resourcepack.engine.core.content;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves the model and texture references of Nexo content against the pack it
 * came from: a path the pack ships itself stays as it is, one that only the
 * bundle's {@code minecraft} namespace ships gets that namespace, and anything
 * else is counted as missing.
 */
final class NexoArt {

    /**
     * With no pack every lookup returns the path as given and nothing is ever counted as missing.
     */
    static final NexoArt NONE = new NexoArt(null, null);

    private final Path pack;
    private final String namespace;
    /**
     * A set, so a path that is looked up many times counts once.
     */
    private final Set<String> missing = new HashSet<>();

    private NexoArt(Path pack, String namespace) {
        this.pack = pack;
        this.namespace = namespace;
    }

    static NexoArt of(Path pack, String namespace) {
        return new NexoArt(pack, namespace);
    }

    /**
     * Where a model or texture reference without a namespace points: unchanged if
     * the pack ships it, {@code minecraft:} if the bundle's minecraft namespace
     * ships it, left bare otherwise.
     */
    String bare(String path) {
        // The pack's own files are checked first, so they win over a minecraft-namespace file with
        // the same path.
        if (pack == null || own(path)) return path;
        if (ships("minecraft", path)) return "minecraft:" + path;
        // Still returned bare, so the content keeps its reference even though nothing ships it.
        missing.add(path);
        return path;
    }

    /** Whether the named namespace ships this model or texture in the bundle. */
    boolean ships(String namespace, String path) {
        if (pack == null) return false;
        String root = "resourcepack/assets/" + namespace + "/";
        return exists(root + "models/" + path + ".json")
                || exists(root + "textures/" + path + ".png");
    }

    /**
     * The font texture a glyph needs: the path under {@code font/} while the pack
     * or its namespace ships the image, {@code minecraft:} when only the minecraft
     * namespace does.
     */
    String glyph(String path, String extension) {
        // A leading font/ is dropped, so "font/heart" and "heart" both draw as "heart".
        String drawn = path.startsWith("font/") ? path.substring("font/".length()) : path;
        if (pack == null) return drawn;
        String inFont = "font/" + drawn;
        for (String folder : OWN_TEXTURES) if (exists(folder + inFont + extension)) return drawn;
        if (shipsImage(namespace, inFont, extension)) return drawn;
        // This check uses the path as given, so "font/heart" found only under minecraft becomes
        // "minecraft:font/heart".
        if (shipsImage("minecraft", path, extension)) return "minecraft:" + path;
        missing.add(path);
        return drawn;
    }

    boolean shipsImage(String namespace, String path, String extension) {
        return pack != null && exists("resourcepack/assets/" + namespace + "/textures/" + path + extension);
    }

    /** The references that ship in no pack at all, deduplicated. */
    int missing() {
        return missing.size();
    }

    private boolean own(String path) {
        for (String folder : OWN_MODELS) {
            if (exists(folder + path + ".json") || exists(folder + path + ".bbmodel")) return true;
        }
        for (String folder : OWN_TEXTURES) if (exists(folder + path + ".png")) return true;
        // Last, the pack's own namespace inside the bundle.
        return ships(namespace, path);
    }

    private boolean exists(String relative) {
        try {
            // Callers check that the pack is not null first. A reference the file system cannot
            // form as a path counts as absent.
            return Files.isRegularFile(pack.resolve(relative));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private static final List<String> OWN_MODELS = List.of("assets/models/", "models/", "blueprints/");

    private static final List<String> OWN_TEXTURES = List.of("assets/textures/", "textures/");

}
