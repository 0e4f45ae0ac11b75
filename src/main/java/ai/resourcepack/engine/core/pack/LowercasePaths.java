package ai.resourcepack.engine.core.pack;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lowercases asset paths that contain uppercase letters, and remaps the JSON files that reference
 * them to the lowercased path — so a pack with {@code textures/block/Anvil_Base_Link.png} still
 * resolves.
 *
 * <p>If a file already sits at the lowercased path, the rename is skipped and reported as a clash.
 */
final class LowercasePaths {

    /**
     * "p/assets/minecraft/textures/block/Anvil.png" gives group 1 "p/assets/", group 2
     * "minecraft", group 3 "textures" and group 4 "block/Anvil.png". At most one folder may
     * precede assets/.
     */
    private static final Pattern ASSET = Pattern.compile("((?:[^/]+/)?assets/)([^/]+)/([^/]+)/(.+)");

    private LowercasePaths() {}

    /** What got lowercased, and what could not be. Both map namespace -> paths. */
    record Result(Map<String, List<String>> renamed, Map<String, List<String>> clashes) {}

    /**
     * Renames every asset path with uppercase letters to its lowercased path, then remaps the
     * {@code .json} and {@code .mcmeta} files (except lang files) that reference the renamed files.
     */
    static Result complete(DeterministicZip zip) {
        Map<String, List<String>> renamed = new LinkedHashMap<>();
        Map<String, List<String>> clashes = new LinkedHashMap<>();
        Set<String> needsRemap = new HashSet<>();
        // A copy of the paths, because the loop adds and removes zip entries.
        for (String path : new ArrayList<>(zip.paths())) {
            Matcher matcher = ASSET.matcher(path);
            if (!matcher.matches()) continue;
            String namespace = matcher.group(2);
            String target = namespace + "/" + matcher.group(3) + "/" + matcher.group(4);
            // The namespace is lowercased too, but the prefix in group 1 keeps its case.
            String lowered = target.toLowerCase(Locale.ROOT);
            if (lowered.equals(target)) continue;
            String loweredPath = matcher.group(1) + lowered;
            // On a clash the uppercase file stays where it is, and JSON references to it are not
            // remapped.
            if (zip.has(loweredPath)) {
                clashes.computeIfAbsent(namespace, n -> new java.util.ArrayList<>()).add(path);
            } else {
                zip.add(loweredPath, zip.get(path));
                zip.remove(path);
                renamed.computeIfAbsent(namespace, n -> new java.util.ArrayList<>())
                        .add(matcher.group(3) + "/" + matcher.group(4));
                String relative = matcher.group(4);
                // References leave out the type folder. "minecraft:block/Anvil.png" and
                // "minecraft:block/Anvil" are both matched.
                String reference = namespace + ":" + relative;
                needsRemap.add(reference);
                needsRemap.add(withoutExtension(reference));
                // References into the default namespace may omit it.
                if (namespace.equals("minecraft")) {
                    needsRemap.add(relative);
                    needsRemap.add(withoutExtension(relative));
                }
            }
        }
        // With nothing renamed, no JSON file is parsed or rewritten.
        if (needsRemap.isEmpty()) return new Result(renamed, clashes);

        // Lang files name no resources, so they are skipped; files that reference nothing renamed
        // keep their bytes untouched.
        for (String path : new java.util.ArrayList<>(zip.paths())) {
            if (!path.endsWith(".json") && !path.endsWith(".mcmeta")) continue;
            Matcher matcher = ASSET.matcher(path);
            if (matcher.matches() && matcher.group(3).equals("lang")) continue;
            byte[] bytes = zip.get(path);
            JsonElement json;
            try {
                json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            } catch (RuntimeException notJson) {
                continue; // not JSON after all — leave it exactly as it was.
            }
            JsonElement referenced = referenced(json, needsRemap);
            // referenced returns the same instance when nothing matched, so unchanged files keep
            // their original bytes and formatting.
            if (referenced != json) {
                // Rewritten files lose their original formatting. HTML escaping is off so
                // characters like '<' and '=' stay literal.
                String rewritten = new GsonBuilder().disableHtmlEscaping().create().toJson(referenced);
                zip.add(path, rewritten.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Result(renamed, clashes);
    }

    /**
     * Lowercases ONLY strings that name a renamed file, by path or without extension. Returns the
     * same element when nothing changed, otherwise a copy with the changed values replaced.
     */
    private static JsonElement referenced(JsonElement node, Set<String> renamed) {
        // Only string values are remapped. Object keys and non-string primitives are never
        // changed.
        if (node.isJsonPrimitive() && node.getAsJsonPrimitive().isString()) {
            String value = node.getAsString();
            // The whole string is lowercased, which matches how the file path itself was
            // lowercased.
            return renamed.contains(value)
                    ? new com.google.gson.JsonPrimitive(value.toLowerCase(Locale.ROOT))
                    : node;
        }
        if (node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            JsonArray copy = null;
            for (int i = 0; i < array.size(); i++) {
                JsonElement value = referenced(array.get(i), renamed);
                // The copy is made at the first change. Earlier elements are identical by then, so
                // the deep copy already holds them.
                if (value != array.get(i) && copy == null) copy = array.deepCopy();
                if (copy != null) copy.set(i, value);
            }
            return copy == null ? node : copy;
        }
        if (node.isJsonObject()) {
            JsonObject object = node.getAsJsonObject();
            JsonObject copy = null;
            for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                JsonElement value = referenced(field.getValue(), renamed);
                if (value != field.getValue() && copy == null) copy = object.deepCopy();
                if (copy != null && value != field.getValue()) copy.add(field.getKey(), value);
            }
            return copy == null ? node : copy;
        }
        return node;
    }

    private static String withoutExtension(String id) {
        int slash = id.lastIndexOf('/');
        int dot = id.lastIndexOf('.');
        int namespaceColon = id.indexOf(':');
        // "minecraft:block/anvil.png" becomes "minecraft:block/anvil". A dot before the last slash
        // or before the colon, as in "a.b/c", is not treated as an extension.
        return dot > slash && dot > namespaceColon ? id.substring(0, dot) : id;
    }
}
