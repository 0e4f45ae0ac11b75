/*
 * Builds Geyser's custom-item mappings as JSON text. json groups the registrations by Java item,
 * and definition turns each registration into one entry. An entry is keyed by Java model when one
 * is set, and by legacy custom model data otherwise.
 */
package ai.resourcepack.engine.core.bedrock;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Renders Geyser's custom-item mappings from composed registrations, grouped by Java item.
 * Definition-keyed where the Java model is known, legacy custom-model-data otherwise.
 */
public final class GeyserMappings {

    private GeyserMappings() {
    }

    public static String json(List<BedrockContent.Registration> registrations) {
        // The TreeMap sorts groups by Java item, so the same registrations in the same order
        // always render identical text, which lets BedrockExport skip rewriting an unchanged file.
        Map<String, JsonArray> items = new TreeMap<>();
        for (BedrockContent.Registration reg : registrations) {
            // Registrations that share a Java item land in one array, in list order; an empty list
            // yields an empty items object.
            items.computeIfAbsent(reg.javaItem(), k -> new JsonArray()).add(definition(reg));
        }
        JsonObject groups = new JsonObject();
        items.forEach(groups::add);
        JsonObject root = new JsonObject();
        root.addProperty("format_version", 2);
        root.add("items", groups);
        // The trailing newline is part of the bytes BedrockExport compares against the file on
        // disk.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + "\n";
    }

    private static JsonObject definition(BedrockContent.Registration reg) {
        JsonObject entry = new JsonObject();
        // A non-null Java model wins; custom model data is written only when the model is null.
        if (reg.javaModel() != null) {
            entry.addProperty("type", "definition");
            entry.addProperty("model", reg.javaModel());
        } else {
            entry.addProperty("type", "legacy");
            entry.addProperty("custom_model_data", reg.legacyNumber());
        }
        entry.addProperty("bedrock_identifier", reg.bedrockId());
        if (reg.displayName() != null && !reg.displayName().isEmpty()) {
            entry.addProperty("display_name", reg.displayName());
        }
        JsonObject options = new JsonObject();
        options.addProperty("icon", reg.icon());
        options.addProperty("allow_offhand", true);
        entry.add("bedrock_options", options);
        // Only registrations with an armour slot get the equippable component.
        if (reg.armorSlot() != null) {
            JsonObject equippable = new JsonObject();
            equippable.addProperty("slot", reg.armorSlot());
            JsonObject components = new JsonObject();
            components.add("minecraft:equippable", equippable);
            entry.add("components", components);
        }
        return entry;
    }
}
