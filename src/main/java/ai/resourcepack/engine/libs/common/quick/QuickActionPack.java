/*
 * Turns a map of dialog ids to JSON into the files the datapack should hold: one dialog file per
 * id, the quick_actions tag listing every id, and pack.mcmeta. It writes only files whose bytes
 * differ and then deletes every other regular file and every emptied directory under the root.
 * With no dialogs, the whole folder is deleted. The public overload finds the folder through
 * DataPackFolder and passes it to the Path overload. The result is true when anything was written
 * or deleted.
 */
package ai.resourcepack.engine.libs.common.quick;

import ai.resourcepack.engine.libs.common.datapack.DataPackFolder;
import ai.resourcepack.engine.libs.common.datapack.DataPackMeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.World;

/**
 * Writes a datapack holding the quick-action dialogs and the tag that lists them,
 * removing any other files in it, or deletes the pack when there are no dialogs.
 */
public final class QuickActionPack {

    /** The tag Minecraft gathers the quick-action dialogs from. */
    static final String TAG = "data/minecraft/tags/dialog/quick_actions.json";

    // Data pack format written to pack.mcmeta.
    private static final int FORMAT = 80;

    private QuickActionPack() {
    }

    /**
     * Writes the pack for {@code world}, or removes it when there is nothing to show.
     * @param dialogs the quick-action dialogs keyed by their
     *                {@code namespace:path} id, each a dialog definition.
     * @return whether the files on disk changed.
     */
    public static boolean write(final World world, final String pack, final String description,
                                final Map<String, String> dialogs) throws IOException {
        return write(DataPackFolder.of(world, pack), description, dialogs);
    }

    static boolean write(Path root, final String description,
                         final Map<String, String> dialogs) throws IOException {
        // Normalizing here lets the startsWith guard and the keep-set lookup in removeOthers
        // compare paths of the same form.
        root = root.toAbsolutePath().normalize();

        // Returns false when there is nothing to delete, true after the whole tree is removed.
        if (dialogs.isEmpty()) {
            if (!Files.exists(root)) return false;
            deleteTree(root);
            return true;
        }

        final Map<Path, String> wanted = new LinkedHashMap<>();
        final JsonArray values = new JsonArray();
        for (final Map.Entry<String, String> dialog : dialogs.entrySet()) {
            final String id = dialog.getKey();
            final int colon = id.indexOf(':');
            // A colon at index 0 or a missing colon means the namespace is empty or absent. For
            // example, "shop:menus/main" passes and maps to data/shop/dialog/menus/main.json.
            if (colon <= 0 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.contains("..")) {
                throw new IllegalArgumentException("not a dialog id: " + id);
            }
            Path file = root.resolve("data").resolve(id.substring(0, colon))
                    .resolve("dialog").resolve(id.substring(colon + 1) + ".json").normalize();
            // A second guard on the normalized path, so no id can place a file outside the pack.
            if (!file.startsWith(root)) throw new IllegalArgumentException("not a path inside the pack: " + id);
            wanted.put(file, dialog.getValue());

            final JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // In a Minecraft tag, an entry with required false is skipped when its dialog is
            // missing, and the rest of the tag still loads.
            entry.addProperty("required", false);
            values.add(entry);
        }

        final JsonObject tag = new JsonObject();
        // With replace false, this list is merged with the same tag from other datapacks instead
        // of replacing it.
        tag.addProperty("replace", false);
        tag.add("values", values);
        wanted.put(root.resolve(TAG), tag + "\n");
        wanted.put(root.resolve("pack.mcmeta"), DataPackMeta.mcmeta(description, FORMAT));

        boolean changed = false;
        for (final Map.Entry<Path, String> file : wanted.entrySet()) {
            // The |= operator keeps the loop going, so every wanted file is written even after the
            // first change is found.
            changed |= writeIfDifferent(file.getKey(), file.getValue());
        }
        // This runs after the writes so that only files outside the wanted set are deleted.
        changed |= removeOthers(root, wanted.keySet());
        return changed;
    }

    private static boolean writeIfDifferent(final Path file, final String content) throws IOException {
        final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // Identical bytes are not rewritten, so an unchanged pack reports false.
        if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), bytes)) return false;
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return true;
    }

    private static boolean removeOthers(final Path root, final Set<Path> keep) throws IOException {
        final List<Path> stale = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile)
                    .filter(f -> !keep.contains(f.normalize()))
                    .forEach(stale::add);
        }
        // Paths are collected first and deleted after the walk stream is closed.
        for (final Path f : stale) Files.delete(f);

        // Deepest directories first, so emptied parents can go too.
        final List<Path> dirs;
        try (Stream<Path> all = Files.walk(root)) {
            // The root is left out, so the pack folder itself is never deleted here.
            dirs = all.filter(Files::isDirectory).filter(d -> !d.equals(root))
                    .sorted(Comparator.comparingInt(Path::getNameCount).reversed())
                    .toList();
        }
        for (final Path d : dirs) {
            try (Stream<Path> in = Files.list(d)) {
                // Because the deepest paths come first, a child is handled before its parent. For
                // example, data/x/dialog is removed before data/x is checked.
                if (in.findAny().isEmpty()) Files.delete(d);
            }
        }
        // Deleting only empty directories does not count as a change.
        return !stale.isEmpty();
    }

    private static void deleteTree(final Path root) throws IOException {
        final List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest paths come first, so each directory is already empty when it is deleted, and
            // the root, with the fewest name parts, goes last.
            all = walk.sorted(Comparator.comparingInt(Path::getNameCount).reversed()).toList();
        }
        for (final Path p : all) Files.delete(p);
    }
}
