package ai.resourcepack.engine.core.bedrock;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.core.model.Rig;
import ai.resourcepack.engine.core.pack.DeterministicZip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What a bundle gives Bedrock players through Geyser: a resource pack with an icon for each custom
 * item and a custom entity for each rig, and the Geyser registrations of the items.
 *
 * <p>A rig takes a slot, 1 to {@value #SLOTS} in the order of the rigs' ids, and is drawn as the
 * entity {@code rpengine:mob_<slot>}: its geometry, its one texture, its clips as animations.
 */
public final class BedrockContent {

    /** The namespace of the pack's ids. */
    static final String NAMESPACE = "rpengine";
    /** How many rigs the custom entities can draw. */
    static final int SLOTS = 200;

    private BedrockContent() {
    }

    /** One custom item as Geyser maps it; {@code javaModel} null for an item known by its custom model data alone. */
    public record Registration(String javaItem, String javaModel, int legacyNumber, String bedrockId,
                               String displayName, String icon, String armorSlot) {
    }

    /**
     * A bundle's Bedrock content: the built {@code .mcpack} (null when there is nothing to export),
     * the item registrations, each rig's slot by its model id, and the pack's version.
     */
    public record Result(Path file, List<Registration> items, Map<String, Integer> modelSlots, String version) {

        /** Nothing to export. */
        public boolean empty() {
            return file == null;
        }
    }

    /** The custom entity that draws a slot's rig. */
    static String mobIdentifier(int slot) {
        return NAMESPACE + ":mob_" + slot;
    }

    /** The key a model's files and ids are named by: "demo:golem" gives "demo_golem". */
    static String modelKey(String modelId) {
        return BedrockGeometry.sanitize(modelId);
    }

    /** The animation a model plays when no clip is set. */
    static String restAnimation(String key) {
        return "animation." + NAMESPACE + "." + key + ".rest";
    }

    /**
     * Builds the pack into {@code file}: each item's icon (the texture its Java model draws, read
     * from {@code javaPack}, which may be null) and each rig, up to {@value #SLOTS}. Its version
     * comes from {@code versions} for the hash of what it holds, so an unchanged pack keeps its
     * version and its bytes.
     */
    public static Result build(String bundle, Items items, Map<String, Rig> rigs, Path javaPack,
                               IntUnaryOperator versions, Path file) throws IOException {
        DeterministicZip zip = new DeterministicZip();
        List<Registration> registrations = new ArrayList<>();
        JsonObject icons = new JsonObject();
        try (ZipFile java = javaPack == null ? null : new ZipFile(javaPack.toFile())) {
            for (ContentId id : new TreeSet<>(items.ids())) {
                ItemStack stack = items.create(id).orElse(null);
                ItemMeta meta = stack == null ? null : stack.getItemMeta();
                if (meta == null) {
                    continue;
                }
                String icon = BedrockGeometry.sanitize(id.toString());
                registrations.add(new Registration(stack.getType().getKey().toString(),
                        meta.hasItemModel() ? meta.getItemModel().toString() : null,
                        meta.hasCustomModelData() ? meta.getCustomModelData() : 0, NAMESPACE + ":" + icon,
                        meta.hasDisplayName() ? meta.getDisplayName() : null, icon, armorSlot(stack.getType().name())));
                byte[] png = java == null ? null : icon(java, id);
                if (png != null) {
                    zip.add("textures/items/" + icon + ".png", png);
                    JsonObject texture = new JsonObject();
                    texture.addProperty("textures", "textures/items/" + icon);
                    icons.add(icon, texture);
                }
            }
        }
        if (icons.size() > 0) {
            JsonObject atlas = new JsonObject();
            atlas.addProperty("resource_pack_name", NAMESPACE);
            atlas.addProperty("texture_name", "atlas.items");
            atlas.add("texture_data", icons);
            add(zip, "textures/item_texture.json", atlas);
        }
        Map<String, Integer> slots = new LinkedHashMap<>();
        for (Map.Entry<String, Rig> rig : new TreeMap<>(rigs).entrySet()) {
            if (slots.size() == SLOTS) {
                break;
            }
            int slot = slots.size() + 1;
            slots.put(rig.getKey(), slot);
            entity(zip, modelKey(rig.getKey()), slot, rig.getValue());
        }
        if (zip.size() == 0 && registrations.isEmpty()) {
            return new Result(null, List.of(), Map.of(), null);
        }
        int hash = 1;
        for (String path : new TreeSet<>(zip.paths())) {
            hash = 31 * (31 * hash + path.hashCode()) + Arrays.hashCode(zip.get(path));
        }
        int version = versions.applyAsInt(hash);
        add(zip, "manifest.json", manifest(bundle, version));
        zip.writeTo(file);
        return new Result(file, List.copyOf(registrations), Map.copyOf(slots), "1.0." + version);
    }

    /** A rig's client entity, geometry, animations and texture. */
    private static void entity(DeterministicZip zip, String key, int slot, Rig rig) {
        byte[] texture = rig.textures().stream().filter(png -> png != null).findFirst().orElse(null);
        JsonObject description = new JsonObject();
        description.addProperty("identifier", mobIdentifier(slot));
        description.add("materials", single("entity_alphatest"));
        if (texture != null) {
            zip.add("textures/entity/" + key + ".png", texture);
            description.add("textures", single("textures/entity/" + key));
        }
        description.add("geometry", single(BedrockGeometry.geometryId(key)));
        description.add("render_controllers", JsonParser.parseString("[\"controller.render.default\"]"));
        JsonObject entity = new JsonObject();
        entity.add("description", description);
        JsonObject file = new JsonObject();
        file.addProperty("format_version", "1.10.0");
        file.add("minecraft:client_entity", entity);
        add(zip, "entity/" + key + ".entity.json", file);
        add(zip, "models/entity/" + key + ".geo.json", BedrockGeometry.geometry(key, rig));
        add(zip, "animations/" + key + ".animation.json", BedrockGeometry.animations(key, rig));
    }

    /** The manifest, its ids the same for every build of the bundle. */
    private static JsonObject manifest(String bundle, int version) {
        JsonElement number = JsonParser.parseString("[1,0," + version + "]");
        JsonObject header = new JsonObject();
        header.addProperty("name", "RP Engine " + bundle);
        header.addProperty("description", "The " + bundle + " pack of RP Engine");
        header.addProperty("uuid", uuid("pack:" + bundle));
        header.add("version", number);
        header.add("min_engine_version", JsonParser.parseString("[1,20,0]"));
        JsonObject module = new JsonObject();
        module.addProperty("type", "resources");
        module.addProperty("uuid", uuid("resources:" + bundle));
        module.add("version", number);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format_version", 2);
        manifest.add("header", header);
        manifest.add("modules", JsonParser.parseString("[" + module + "]"));
        return manifest;
    }

    /**
     * The texture the item's Java model draws: the first model its item model names, that
     * model's {@code layer0} or else first texture. Null when the pack holds none of these.
     */
    private static byte[] icon(ZipFile java, ContentId id) throws IOException {
        JsonObject definition = json(java, "assets/" + id.namespace() + "/items/" + id.path() + ".json");
        String model = definition == null ? null : firstModel(definition);
        JsonObject drawn = model == null ? null : json(java, asset(model, "models", ".json"));
        JsonObject textures = drawn != null && drawn.get("textures") instanceof JsonObject t ? t : null;
        JsonElement texture = textures == null ? null
                : textures.has("layer0") ? textures.get("layer0") : textures.entrySet().stream().findFirst().map(Map.Entry::getValue).orElse(null);
        if (texture == null || !texture.isJsonPrimitive()) {
            return null;
        }
        ZipEntry png = java.getEntry(asset(texture.getAsString(), "textures", ".png"));
        return png == null ? null : java.getInputStream(png).readAllBytes();
    }

    /** The first {@code model} string in an item model, in the order it is written. */
    private static String firstModel(JsonObject node) {
        for (Map.Entry<String, JsonElement> entry : node.entrySet()) {
            JsonElement value = entry.getValue();
            if (entry.getKey().equals("model") && value.isJsonPrimitive()) {
                return value.getAsString();
            }
            String found = value.isJsonObject() ? firstModel(value.getAsJsonObject()) : null;
            for (int i = 0; found == null && value.isJsonArray() && i < value.getAsJsonArray().size(); i++) {
                JsonElement each = value.getAsJsonArray().get(i);
                found = each.isJsonObject() ? firstModel(each.getAsJsonObject()) : null;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** "demo:item/ruby" gives assets/demo/{folder}/item/ruby{ext}; no namespace is minecraft's. */
    private static String asset(String reference, String folder, String ext) {
        int colon = reference.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : reference.substring(0, colon);
        return "assets/" + namespace + "/" + folder + "/" + reference.substring(colon + 1) + ext;
    }

    private static JsonObject json(ZipFile java, String path) throws IOException {
        ZipEntry entry = java.getEntry(path);
        if (entry == null) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(new String(java.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** The armour slot a material is worn in, or null. */
    private static String armorSlot(String material) {
        return material.endsWith("_HELMET") ? "head" : material.endsWith("_CHESTPLATE") ? "chest"
                : material.endsWith("_LEGGINGS") ? "legs" : material.endsWith("_BOOTS") ? "feet" : null;
    }

    private static JsonObject single(String value) {
        JsonObject out = new JsonObject();
        out.addProperty("default", value);
        return out;
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("rpengine-bedrock:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void add(DeterministicZip zip, String path, JsonObject json) {
        zip.add(path, json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
