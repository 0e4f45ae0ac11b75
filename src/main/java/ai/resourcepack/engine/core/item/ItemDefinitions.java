package ai.resourcepack.engine.core.item;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.ItemInfo;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PackContributor;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

/**
 * Turns the {@code items/} definitions into custom items, and puts the models that draw them into the pack.
 *
 * <pre>
 * material: DIAMOND        the vanilla item it is built on (default PAPER)
 * name: "&amp;cRuby"           its name
 * model: gems/ruby         a model in the pack, or a model written out here as a map
 * texture: ruby.png        else a texture drawn flat (default: the item's path, under item/)
 * parts:                   slots that crafting fills, each with the part items it takes
 *   blade: [ruby_blade, other:iron_blade]
 * vanilla-recipes: false   whether it may stand in for its material in vanilla recipes
 * pull, charged, charged-firework: the looks while drawn or charged (see UseStates)
 * </pre>
 *
 * <p>An item is drawn by the item model {@code <namespace>:<path>}, and by a custom model data
 * number on its material's model for games from before item models.
 */
public final class ItemDefinitions implements PackContributor {

    /** No items. */
    static final ItemDefinitions NONE = new ItemDefinitions(Map.of(), List.of());

    /** One item: what it is built from, the model references it is drawn with, and the models written for it. */
    record Item(ItemInfo info, Material material, String name, int legacy, String model, List<String> pull,
                double[] at, String charged, String firework, Map<String, String> files) {
    }

    private final Map<ContentId, Item> items;
    private final List<Diagnostic> diagnostics;

    private ItemDefinitions(Map<ContentId, Item> items, List<Diagnostic> diagnostics) {
        this.items = items;
        this.diagnostics = diagnostics;
    }

    /** Parses every ITEM definition; one that cannot be built is left out with an error. */
    public static ItemDefinitions parse(LoadReport loaded) {
        Map<ContentId, Item> items = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // Legacy numbers count up per material in load order, from 1.
        Map<Material, Integer> numbers = new HashMap<>();
        for (ContentDefinition definition : loaded.definitions(ContentKind.ITEM)) {
            ContentId id = definition.id();
            DefinitionNode body = definition.body();
            String written = body.string("material").orElse("PAPER");
            Material material = Material.matchMaterial(written);
            if (material == null || !material.isItem()) {
                diagnostics.add(Diagnostic.error(definition.origin(), id.path(), "material: " + written
                        + " is not an item, so there is nothing to build it on. Skipped."));
                continue;
            }
            List<String> problems = new ArrayList<>();
            Map<String, String> files = new LinkedHashMap<>();
            String model = model(body);
            if (body.has("model") && model == null) {
                problems.add("model: is a model's name or a model written out as a map. The texture is drawn instead.");
            }
            String base = ref(id, "", model, model != null ? null : body.string("texture").map(ItemDefinitions::texture).orElse("item/" + id.path()), files);
            UseStates states = UseStates.read(body, problems);
            List<String> pull = new ArrayList<>();
            double[] at = new double[0];
            String charged = null;
            String firework = null;
            if (states != null) {
                for (int i = 0; i < states.pull.size(); i++) {
                    pull.add(ref(id, "_pull_" + i, states.pull.get(i), files));
                }
                at = UseStates.thresholds(material.name(), states.pull);
                if (UseStates.chargeable(material.name())) {
                    charged = states.charged == null ? null : ref(id, "_charged", states.charged, files);
                    firework = states.firework == null ? null : ref(id, "_charged_firework", states.firework, files);
                } else if (states.charged != null || states.firework != null) {
                    problems.add("charged: and charged-firework: are looks of a crossbow, so they were ignored.");
                }
            }
            Map<String, List<ContentId>> parts = new LinkedHashMap<>();
            body.node("parts").ifPresent(node -> {
                for (String slot : node.keys()) {
                    List<ContentId> accepted = new ArrayList<>();
                    for (String name : node.strings(slot)) {
                        // A bare name is an item in this namespace.
                        Optional<ContentId> part = name.contains(":") ? ContentId.parse(name.trim())
                                : ContentId.of(id.namespace(), name.trim());
                        part.ifPresentOrElse(accepted::add, () -> problems.add("parts: " + slot + ": " + name
                                + " is not an item id, so it was left out."));
                    }
                    parts.put(slot, List.copyOf(accepted));
                }
            });
            problems.forEach(problem -> diagnostics.add(Diagnostic.warning(definition.origin(), id.path(), problem)));
            ItemInfo info = new ItemInfo(id, Collections.unmodifiableMap(parts), body.bool("vanilla-recipes").orElse(false));
            items.put(id, new Item(info, material, body.string("name").orElse(null), numbers.merge(material, 1, Integer::sum),
                    base, List.copyOf(pull), at, charged, firework, files));
        }
        return new ItemDefinitions(Collections.unmodifiableMap(items), List.copyOf(diagnostics));
    }

    /**
     * The model a definition's {@code model:} names, as written without {@code .json}, or a model
     * written out as a map, as its JSON; {@code null} when there is neither.
     */
    static String model(DefinitionNode node) {
        if (node.raw("model") instanceof Map<?, ?> map) {
            return new Gson().toJson(map);
        }
        String name = node.string("model").map(String::trim).orElse("");
        if (name.isEmpty()) {
            return null;
        }
        return name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
    }

    /** "ruby.png" is item/ruby; a name with / or : is kept as written. */
    private static String texture(String name) {
        String trimmed = name.trim();
        if (trimmed.endsWith(".png")) {
            trimmed = trimmed.substring(0, trimmed.length() - ".png".length());
        }
        return trimmed.contains("/") || trimmed.contains(":") ? trimmed : "item/" + trimmed;
    }

    private static String ref(ContentId id, String suffix, UseStates.Look look, Map<String, String> files) {
        return ref(id, suffix, look.model, look.texture, files);
    }

    /**
     * The model reference a look is drawn with. A named model is referred to as it is; a model
     * written out, or a texture, becomes the model {@code item/<path><suffix>} of the item's namespace.
     */
    private static String ref(ContentId id, String suffix, String model, String texture, Map<String, String> files) {
        if (model != null && !model.startsWith("{")) {
            return qualified(id.namespace(), model);
        }
        String path = "item/" + id.path() + suffix;
        files.put("assets/" + id.namespace() + "/models/" + path + ".json", model != null ? model
                : "{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"" + qualified(id.namespace(), texture) + "\"}}");
        return id.namespace() + ":" + path;
    }

    private static String qualified(String namespace, String name) {
        return name.contains(":") ? name : namespace + ":" + name;
    }

    /** The items, by id, in load order. */
    Map<ContentId, Item> items() {
        return items;
    }

    /** What was wrong with the definitions. */
    public List<Diagnostic> diagnostics() {
        return diagnostics;
    }

    /**
     * Writes each item's models and item model, and the legacy overrides of each material used.
     * A file the pack already holds is kept as it is.
     */
    @Override
    public void contribute(Bundle bundle, LoadReport loaded, Contribution into) {
        Map<Material, List<String>> legacy = new LinkedHashMap<>();
        for (Item item : items.values()) {
            ContentId id = item.info().id();
            if (!bundle.namespaces().contains(id.namespace())) {
                continue;
            }
            item.files().forEach((path, json) -> add(into, path, json));
            add(into, "assets/" + id.namespace() + "/items/" + id.path() + ".json", "{\"model\":" + look(item) + "}");
            // Overrides are read in order and the last that matches wins, so each item's states
            // follow its plain look, and the numbers rise.
            List<String> overrides = legacy.computeIfAbsent(item.material(), material -> new ArrayList<>());
            overrides.add(override(item.legacy(), "", item.model()));
            if (UseStates.legacyPullable(item.material().name())) {
                for (String[] state : UseStates.legacyPredicates(item.pull(), item.at(), item.charged(), item.firework())) {
                    overrides.add(override(item.legacy(), ", " + state[0], state[1]));
                }
            }
        }
        legacy.forEach((material, overrides) -> {
            String name = material.getKey().getKey();
            add(into, "assets/minecraft/models/item/" + name + ".json", "{\"parent\":\"minecraft:item/generated\","
                    + "\"textures\":{\"layer0\":\"minecraft:item/" + name + "\"},\"overrides\":[" + String.join(",", overrides) + "]}");
        });
    }

    /** The item model: the model, each part slot's fitted part over it, and the using and charged looks around both. */
    private String look(Item item) {
        List<String> models = new ArrayList<>(List.of(drawn(item.model())));
        int index = 0;
        for (List<ContentId> accepted : item.info().parts().values()) {
            List<String> cases = new ArrayList<>();
            for (ContentId part : accepted) {
                Item fitted = items.get(part);
                if (fitted != null) {
                    cases.add("{\"when\":\"" + part + "\",\"model\":" + drawn(fitted.model()) + "}");
                }
            }
            // The slot's fitted part is the custom model data string at the slot's place.
            if (!cases.isEmpty()) {
                models.add("{\"type\":\"minecraft:select\",\"property\":\"minecraft:custom_model_data\",\"index\":" + index
                        + ",\"cases\":[" + String.join(",", cases) + "],\"fallback\":{\"type\":\"minecraft:empty\"}}");
            }
            index++;
        }
        String look = models.size() == 1 ? models.get(0)
                : "{\"type\":\"minecraft:composite\",\"models\":[" + String.join(",", models) + "]}";
        return UseStates.definition(look, item.material().name(), item.pull(), item.at(), item.charged(), item.firework());
    }

    private static String drawn(String ref) {
        return "{\"type\":\"minecraft:model\",\"model\":\"" + ref + "\"}";
    }

    private static String override(int number, String predicate, String ref) {
        return "{\"predicate\":{\"custom_model_data\":" + number + predicate + "},\"model\":\"" + ref + "\"}";
    }

    private static void add(Contribution into, String path, String json) {
        if (!into.has(path)) {
            into.add(path, json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
