package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.ModelInfo;
import ai.resourcepack.engine.api.ModelShape;
import ai.resourcepack.engine.core.item.ModelSources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns the {@code furniture/} and {@code models/} definitions into the models players put down.
 *
 * <pre>
 * item: oven               the item that places it and comes back when it is broken (default: the same id)
 * name: "&amp;6Oven"           the title of the screen it opens (default: its path)
 * scale: 1                 how big it is drawn
 * width: 1                 its hitbox at scale 1, in blocks (default 1 and 1)
 * height: 1
 * solid: true              keep its hitbox at least a block (default false)
 * model: furniture/oven    the model whose cubes give its shape, in assets/&lt;namespace&gt;/models/, models/ or
 *                          blueprints/ (default: its path)
 * station: anvil           opens that crafting station's screen
 * brewer: true             brews as a brewing stand does
 * screen: oven_screen      an icon drawn as the screen of a furnace or brewer
 * furnace:                 smelts as a furnace does
 *   kind: smoker           furnace (default), smoker or blast_furnace
 *   recipes: [minecraft:iron_ingot_from_smelting_raw_iron]   only these recipes (default: all of its kind)
 *   speed: 2               cooks that many times faster (default 1)
 *   particles: {type: flame, every: 10, count: 2, spread: 0.1, offset: [0.2, 0.5, 0.3]}
 *                          while lit; offset is right, forward and up (default: over its top)
 *   sound: false           or a sound to play now and then while lit (default: its kind's)
 * </pre>
 */
public final class ModelDefinitions {

    private ModelDefinitions() {
    }

    /**
     * The models, the shapes of those whose model could be read, and what was wrong.
     */
    public record Result(Map<ContentId, ModelInfo> models, Map<ContentId, ModelShape> shapes,
                         List<Diagnostic> diagnostics) {
    }

    /**
     * Parses every FURNITURE and MODEL definition.
     *
     * @param read reads a file under the content folder as text, null when there is none
     */
    public static Result parse(LoadReport loaded, Function<String, String> read) {
        Map<ContentId, ModelInfo> models = new LinkedHashMap<>();
        Map<ContentId, ModelShape> shapes = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        List<ContentDefinition> definitions = new ArrayList<>(loaded.definitions(ContentKind.FURNITURE));
        definitions.addAll(loaded.definitions(ContentKind.MODEL));
        for (ContentDefinition definition : definitions) {
            ContentId id = definition.id();
            DefinitionNode body = definition.body();
            List<String> problems = new ArrayList<>();
            ContentId item = body.string("item").flatMap(name -> reference(id, name)).orElse(id);
            Optional<ContentId> screen = body.string("screen").flatMap(name -> reference(id, name));
            Optional<ModelInfo.Station> station = body.string("station").flatMap(name -> {
                Optional<ModelInfo.Station> found = constant(ModelInfo.Station.class, name);
                if (found.isEmpty()) problems.add("station: " + name + " is not a crafting station, so it opens nothing.");
                return found;
            });
            Optional<ModelInfo.Furnace> furnace = body.node("furnace").map(node -> furnace(node, screen, problems));
            models.put(id, new ModelInfo(id, item, body.string("name").orElse(id.path()),
                    positive(body, "scale", problems), positive(body, "width", problems), positive(body, "height", problems),
                    body.bool("solid").orElse(false), station, furnace, body.bool("brewer").orElse(false), screen));
            String model = body.string("model").orElse(id.path());
            Optional<ModelSources.Found> found = ModelSources.find(id.namespace(), model, ".json", path ->
                    Optional.ofNullable(read.apply(id.namespace() + "/" + path)).map(text -> text.getBytes(StandardCharsets.UTF_8)));
            if (found.isPresent()) {
                try {
                    shapes.put(id, shape(new String(found.get().bytes(), StandardCharsets.UTF_8)));
                } catch (RuntimeException e) {
                    problems.add(found.get().path() + " is not a model's JSON, so its shape is unknown.");
                }
            } else if (body.has("model")) {
                problems.add("model: nothing at " + ModelSources.describe(id.namespace(), model, ".json")
                        + ", so its shape is unknown.");
            }
            problems.forEach(problem -> diagnostics.add(Diagnostic.warning(definition.origin(), id.path(), problem)));
        }
        return new Result(models, shapes, diagnostics);
    }

    private static ModelInfo.Furnace furnace(DefinitionNode node, Optional<ContentId> screen, List<String> problems) {
        ModelInfo.Furnace.Kind kind = node.string("kind").flatMap(name -> {
            Optional<ModelInfo.Furnace.Kind> found = constant(ModelInfo.Furnace.Kind.class, name);
            if (found.isEmpty()) problems.add("furnace: kind: " + name + " is furnace, smoker or blast_furnace. Furnace is used.");
            return found;
        }).orElse(ModelInfo.Furnace.Kind.FURNACE);
        ModelInfo.Furnace.Particles particles = node.node("particles").map(spec -> {
            List<String> offset = spec.strings("offset");
            double[] at = new double[3];
            for (int i = 0; i < Math.min(3, offset.size()); i++) {
                try {
                    at[i] = Double.parseDouble(offset.get(i).trim());
                } catch (NumberFormatException e) {
                    problems.add("furnace: particles: offset: " + offset.get(i) + " is not a number, so 0 is used.");
                }
            }
            return new ModelInfo.Furnace.Particles(spec.string("type").orElse("flame"),
                    Math.max(1, spec.integer("every").orElse(10)), Math.max(1, spec.integer("count").orElse(1)),
                    spec.decimal("spread").orElse(0.1), !offset.isEmpty(), at[0], at[1], at[2]);
        }).orElse(null);
        // sound: false turns it off; any other text names the sound.
        Optional<Boolean> soundOn = node.bool("sound");
        Optional<String> sound = soundOn.isPresent() ? Optional.empty() : node.string("sound");
        double speed = node.decimal("speed").orElse(1.0);
        if (!(speed > 0)) {
            problems.add("furnace: speed: " + speed + " is not above 0, so 1 is used.");
            speed = 1.0;
        }
        return new ModelInfo.Furnace(kind, screen, new ModelInfo.Furnace.Effects(particles, soundOn.orElse(true), sound),
                List.copyOf(node.strings("recipes")), speed);
    }

    /** A number above zero, 1 when missing or not above zero. */
    private static float positive(DefinitionNode body, String key, List<String> problems) {
        double value = body.decimal(key).orElse(1.0);
        if (value > 0) {
            return (float) value;
        }
        problems.add(key + ": " + body.string(key).orElse("") + " is not a number above 0, so 1 is used.");
        return 1f;
    }

    /** A full id, or a bare name in the definition's namespace. */
    private static Optional<ContentId> reference(ContentId of, String name) {
        return name.contains(":") ? ContentId.parse(name.trim()) : ContentId.of(of.namespace(), name.trim());
    }

    private static <E extends Enum<E>> Optional<E> constant(Class<E> type, String name) {
        try {
            return Optional.of(Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT).replace(' ', '_')));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** The cubes of a model's JSON, from its elements' corners in sixteenths of a block about 8, 8, 8. */
    static ModelShape shape(String json) {
        JsonObject model = JsonParser.parseString(json).getAsJsonObject();
        List<double[]> boxes = new ArrayList<>();
        if (model.has("elements")) {
            for (JsonElement element : model.getAsJsonArray("elements")) {
                JsonObject cube = element.getAsJsonObject();
                double[] box = new double[6];
                for (int i = 0; i < 3; i++) {
                    double from = cube.getAsJsonArray("from").get(i).getAsDouble() / 16 - 0.5;
                    double to = cube.getAsJsonArray("to").get(i).getAsDouble() / 16 - 0.5;
                    box[i] = Math.min(from, to);
                    box[i + 3] = Math.max(from, to);
                }
                boxes.add(box);
            }
        }
        return new ModelShape(List.copyOf(boxes));
    }
}
