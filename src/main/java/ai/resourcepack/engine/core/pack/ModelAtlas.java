package ai.resourcepack.engine.core.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declares the textures a pack's models reference in the block TEXTURE ATLAS
 * ({@code atlases/blocks.json}) as {@code single} sources, so they can be found at render time.
 *
 * <p>Only textures the zip actually ships are declared. A block model's reference to an
 * {@code item/} texture is redirected to a {@code block/} alias of it, declared with the item
 * texture as its resource.
 */
final class ModelAtlas {

    /** The vanilla block atlas. */
    static final String BLOCKS = "assets/minecraft/atlases/blocks.json";

    /**
     * Group 1 is the path under models/ without ".json", for example "block/lamp" for
     * "assets/foo/models/block/lamp.json".
     */
    private static final Pattern MODEL = Pattern.compile("assets/[^/]+/models/(.+)\\.json");
    /** Texture folders that need no single declaration of their own. */
    private static final java.util.List<String> STITCHED = java.util.List.of("block/", "item/");
    private static final String BLOCK_MODELS = "block/";
    private static final String ITEM_TEXTURES = "item/";
    private static final String BLOCK_ALIAS = "block/";

    private ModelAtlas() {}

    /** Declares every shipped texture the pack's models reference that the atlas does not list yet.
     *
     * <p>Returns how many entries were added.
     */
    static int complete(DeterministicZip zip) {
        // Textures the models reference, keyed by the id the ATLAS must declare.
        Map<String, String> declare = new LinkedHashMap<>();
        // A copy of the paths, because collect writes rewritten models back into the zip.
        for (String path : new java.util.ArrayList<>(zip.paths())) {
            Matcher matcher = MODEL.matcher(path);
            if (!matcher.matches()) continue;
            // Only models under models/block/ get their item textures redirected.
            collect(zip, path, matcher.group(1).startsWith(BLOCK_MODELS), declare);
        }
        // With no references the atlas file is left untouched, and is not even created.
        if (declare.isEmpty()) return 0;

        // A missing or malformed atlas is replaced by a fresh one with an empty sources list.
        JsonObject atlases = existing(zip.get(BLOCKS));
        JsonArray sources = atlases.getAsJsonArray("sources");
        Set<String> declared = new LinkedHashSet<>();
        for (JsonElement element : sources) {
            // Sources without a resource field, such as other source types, are not recorded as
            // declared.
            if (element.isJsonObject() && element.getAsJsonObject().has("resource")) {
                JsonObject o = element.getAsJsonObject();
                // A source's id is its `sprite` when given, otherwise its `resource`.
                declared.add(location(o.get(o.has("sprite") ? "sprite" : "resource").getAsString(), "minecraft"));
            }
        }
        int added = 0;
        for (Map.Entry<String, String> entry : declare.entrySet()) {
            // Set.add returns false for ids already declared, so each id is appended at most once.
            if (declared.add(entry.getKey())) {
                JsonObject single = new JsonObject();
                single.addProperty("type", "single");
                single.addProperty("resource", entry.getValue());
                // A sprite field appears only for aliases, where the declared id differs from the
                // resource.
                if (!entry.getKey().equals(entry.getValue())) {
                    single.addProperty("sprite", entry.getKey());
                }
                sources.add(single);
                added++;
            }
        }
        if (added > 0) {
            // The atlas is rewritten in compact form, and only when an entry was added.
            zip.add(BLOCKS, atlases.toString().getBytes(StandardCharsets.UTF_8));
        }
        return added;
    }

    /** Records the textures one model references, keyed by the id the atlas must declare; a block
     *  model's item textures are redirected to a block alias and the model rewritten. */
    private static void collect(DeterministicZip zip, String modelPath, boolean blockModel, Map<String, String> declare) {
        JsonObject json;
        try {
            JsonElement parsed = JsonParser.parseString(new String(zip.get(modelPath), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            json = parsed.getAsJsonObject();
        } catch (RuntimeException notJson) {
            return; // a broken model is left alone.
        }
        if (!json.has("textures") || !json.get("textures").isJsonObject()) return;
        boolean modified = false;
        for (Map.Entry<String, JsonElement> slot : json.getAsJsonObject("textures").entrySet()) {
            if (!slot.getValue().isJsonPrimitive()) continue;
            String raw = slot.getValue().getAsString();
            if (raw.isEmpty() || raw.startsWith("#")) continue; // a reference to ANOTHER SLOT, not a filename.
            String texture = location(raw, "minecraft");
            int colon = texture.indexOf(':');
            // location always yields a colon, so colon is never -1 here.
            String ns = texture.substring(0, colon), path = texture.substring(colon + 1);
            // Only textures the zip ships get declared or redirected.
            boolean exists = zip.has("assets/" + ns + "/textures/" + path + ".png");
            if (blockModel && path.startsWith(ITEM_TEXTURES) && exists) {
                // Point the block model at a block/ alias of the item texture and declare the alias.
                String alias = texture.substring(0, colon + 1) + BLOCK_ALIAS + path;
                declare.put(alias, texture);
                // This edits the parsed textures object in place. The model is written back only
                // once, after the loop.
                slot.setValue(new JsonPrimitive(alias));
                modified = true;
                continue;
            }
            // block/ and item/ textures are skipped, and so is any texture the zip does not ship.
            if (STITCHED.stream().anyMatch(path::startsWith) || !exists) continue;
            declare.put(texture, texture);
        }
        if (modified) {
            zip.add(modelPath, json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String location(String id, String defaultNamespace) {
        // A colon at index 0 does not count as a namespace, so ":x" becomes "minecraft::x".
        return id.indexOf(':') > 0 ? id : defaultNamespace + ":" + id;
    }

    private static JsonObject existing(byte[] bytes) {
        if (bytes != null) {
            try {
                JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                if (parsed.isJsonObject() && parsed.getAsJsonObject().has("sources")
                        && parsed.getAsJsonObject().get("sources").isJsonArray()) {
                    return parsed.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // unreadable — replaced below rather than failing the build.
            }
        }
        JsonObject fresh = new JsonObject();
        fresh.add("sources", new JsonArray());
        return fresh;
    }
}
