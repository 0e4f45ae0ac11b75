package ai.resourcepack.engine.core.item;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Finds the source file of a model a definition names, in the places a content pack keeps them:
 * {@code assets/<namespace>/models/}, which the pack build copies into the pack, then
 * {@code models/} and {@code blueprints/}, which only the engine reads.
 */
public final class ModelSources {

    /** The content pack's own folders, after its assets. */
    private static final List<String> OWN = List.of("models/", "blueprints/");

    private ModelSources() {
    }

    /**
     * A model source that was found.
     *
     * @param path       for a consumable source, its path in the namespace's assets (the built pack
     *                   holds it at {@code assets/<namespace>/<path>}); else its path in the content pack
     * @param bytes      what it holds
     * @param consumable whether it is in the namespace's assets, so that the built pack holds it
     *                   unless whoever reads it drops it there
     */
    public record Found(String path, byte[] bytes, boolean consumable) {
    }

    /**
     * Looks for {@code model} (a path, with or without its namespace and extension) in each place
     * in turn and reads the first that is there.
     *
     * @param reader reads a path in the content pack's folder, empty when there is nothing there
     */
    public static Optional<Found> find(String namespace, String model, String ext,
                                       Function<String, Optional<byte[]>> reader) {
        String path = "models/" + name(namespace, model, ext) + ext;
        Optional<byte[]> bytes = reader.apply("assets/" + namespace + "/" + path);
        if (bytes.isPresent()) {
            return Optional.of(new Found(path, bytes.get(), true));
        }
        for (String folder : OWN) {
            String own = folder + name(namespace, model, ext) + ext;
            bytes = reader.apply(own);
            if (bytes.isPresent()) {
                return Optional.of(new Found(own, bytes.get(), false));
            }
        }
        return Optional.empty();
    }

    /** Where {@link #find} looks, for a message saying that nothing was there. */
    public static String describe(String namespace, String model, String ext) {
        String name = name(namespace, model, ext) + ext;
        return namespace + "/assets/" + namespace + "/models/" + name + " (or in " + namespace + "/" + String.join(" or ", OWN) + ")";
    }

    /** "knight", "ns:knight" and "knight.bbmodel" all name the same model in namespace ns. */
    private static String name(String namespace, String model, String ext) {
        String name = model.trim();
        if (name.startsWith(namespace + ":")) {
            name = name.substring(namespace.length() + 1);
        }
        return name.endsWith(ext) ? name.substring(0, name.length() - ext.length()) : name;
    }
}
