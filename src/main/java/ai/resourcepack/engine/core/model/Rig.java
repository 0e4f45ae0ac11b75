package ai.resourcepack.engine.core.model;

import ai.resourcepack.engine.api.Keyframe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * A rig read from a Blockbench project ({@code .bbmodel}): its bones (the outliner's groups, each
 * turning about its origin) with the cubes on each, its embedded textures, and its animations as
 * keyframe channels by bone. Values are kept in the rig's own frame: Blockbench writes a keyframe's
 * x and y turns and its x move mirrored, and they are read back the right way round.
 */
public final class Rig {

    private static final String PNG = "data:image/png;base64,";

    /** One bone: its name, its parent's (null at the top), its pivot in pixels, its turn at rest in degrees, its cubes. */
    public record Bone(String name, String parent, float[] pivot, float[] rotation, List<JsonObject> cubes) {
    }

    /** One animation: its length in seconds, whether it loops, and each bone's channels. */
    public record Clip(double length, boolean loop, Map<String, Map<String, List<Keyframe>>> bones) {
    }

    private final List<Bone> bones = new ArrayList<>();
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    private final List<byte[]> textures = new ArrayList<>();
    private double uvWidth = 16;
    private double uvHeight = 16;

    private Rig() {
    }

    /** Reads a project; throws when it is no Blockbench project. */
    public static Rig read(byte[] bytes) {
        JsonObject project = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        Rig rig = new Rig();
        if (project.get("resolution") instanceof JsonObject resolution) {
            rig.uvWidth = number(resolution, "width", 16);
            rig.uvHeight = number(resolution, "height", 16);
        }
        Map<String, Integer> textureIds = new HashMap<>();
        for (JsonElement each : array(project, "textures")) {
            JsonObject texture = each.getAsJsonObject();
            String source = text(texture, "source");
            textureIds.put(text(texture, "uuid"), rig.textures.size());
            rig.textures.add(source != null && source.startsWith(PNG)
                    ? Base64.getDecoder().decode(source.substring(PNG.length())) : null);
        }
        Map<String, JsonObject> elements = new HashMap<>();
        for (JsonElement each : array(project, "elements")) {
            JsonObject element = each.getAsJsonObject();
            if ("mesh".equals(text(element, "type"))) continue;
            // A face may name its texture by uuid rather than by index.
            if (element.get("faces") instanceof JsonObject faces) {
                for (Map.Entry<String, JsonElement> face : faces.entrySet()) {
                    JsonElement texture = face.getValue().getAsJsonObject().get("texture");
                    if (texture != null && texture.isJsonPrimitive() && textureIds.containsKey(texture.getAsString())) {
                        face.getValue().getAsJsonObject().addProperty("texture", textureIds.get(texture.getAsString()));
                    }
                }
            }
            elements.put(text(element, "uuid"), element);
        }
        Map<String, String> byUuid = new HashMap<>();
        for (JsonElement node : array(project, "outliner")) {
            if (node.isJsonObject()) rig.group(node.getAsJsonObject(), null, elements, byUuid);
        }
        for (JsonElement each : array(project, "animations")) {
            JsonObject animation = each.getAsJsonObject();
            Map<String, Map<String, List<Keyframe>>> channels = new LinkedHashMap<>();
            if (animation.get("animators") instanceof JsonObject animators) {
                for (Map.Entry<String, JsonElement> animator : animators.entrySet()) {
                    JsonObject body = animator.getValue().getAsJsonObject();
                    String bone = byUuid.getOrDefault(animator.getKey(), boneName(text(body, "name")));
                    channels.put(bone, channels(array(body, "keyframes")));
                }
            }
            rig.clips.put(text(animation, "name"), new Clip(number(animation, "length", 0),
                    "loop".equals(text(animation, "loop")), channels));
        }
        return rig;
    }

    /** Reads a group as a bone, then the groups under it. */
    private void group(JsonObject group, String parent, Map<String, JsonObject> elements, Map<String, String> byUuid) {
        String name = boneName(text(group, "name"));
        byUuid.put(text(group, "uuid"), name);
        List<JsonObject> cubes = new ArrayList<>();
        bones.add(new Bone(name, parent, floats(group.get("origin")), floats(group.get("rotation")), cubes));
        for (JsonElement child : array(group, "children")) {
            if (child.isJsonObject()) {
                group(child.getAsJsonObject(), name, elements, byUuid);
            } else if (elements.containsKey(child.getAsString())) {
                cubes.add(elements.get(child.getAsString()));
            }
        }
    }

    /** A bone's name as ids and item models can hold it. */
    public static String boneName(String written) {
        return written == null ? "bone" : written.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** An animator's keyframes by channel, in time order. */
    private static Map<String, List<Keyframe>> channels(JsonArray keyframes) {
        Map<String, List<Keyframe>> out = new LinkedHashMap<>();
        for (JsonElement each : keyframes) {
            JsonObject keyframe = each.getAsJsonObject();
            String channel = text(keyframe, "channel");
            JsonArray points = array(keyframe, "data_points");
            if (channel == null || points.isEmpty()) continue;
            JsonObject point = points.get(0).getAsJsonObject();
            float x = value(point, "x");
            float y = value(point, "y");
            float z = value(point, "z");
            if (channel.equals("rotation")) {
                x = -x;
                y = -y;
            } else if (channel.equals("position")) {
                x = -x;
            }
            String interpolation = text(keyframe, "interpolation");
            out.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Keyframe(number(keyframe, "time", 0), x, y, z,
                    "step".equals(interpolation) ? Keyframe.Interpolation.STEP
                            : "catmullrom".equals(interpolation) ? Keyframe.Interpolation.SMOOTH
                            : Keyframe.Interpolation.LINEAR));
        }
        out.values().forEach(frames -> frames.sort(Comparator.comparingDouble(Keyframe::time)));
        return out;
    }

    /** A keyframe value: a number, or a Molang expression, which reads as 0. */
    private static float value(JsonObject point, String key) {
        try {
            return Float.parseFloat(text(point, key).trim());
        } catch (RuntimeException notANumber) {
            return 0;
        }
    }

    /** The bones, parents before their children. */
    public List<Bone> bones() {
        return bones;
    }

    /** The animations by name. */
    public Map<String, Clip> clips() {
        return clips;
    }

    /** The textures' PNG bytes by index; null where the project only links the texture. */
    public List<byte[]> textures() {
        return textures;
    }

    /** The width of the UV space the cubes' faces are written in. */
    public double uvWidth() {
        return uvWidth;
    }

    /** The height of the UV space the cubes' faces are written in. */
    public double uvHeight() {
        return uvHeight;
    }

    /** The clip of that name; a bare name also finds a clip named {@code animation.<model>.<name>}. */
    public Clip clip(String name) {
        if (name == null) return null;
        Clip exact = clips.get(name);
        if (exact != null) return exact;
        for (Map.Entry<String, Clip> clip : clips.entrySet()) {
            if (clip.getKey() != null && clip.getKey().endsWith("." + name)) return clip.getValue();
        }
        return null;
    }

    /**
     * The Java item model of cubes (as a project writes them, UVs in a space {@code uvWidth} by
     * {@code uvHeight}), with {@code origin} (pixels) at the model's centre; {@code texture} names
     * each texture index, null where it has none, and faces on those are left out. A cube may only
     * turn on one axis by up to 45 degrees in steps of 22.5: a turn beyond that is brought to the
     * nearest it can take.
     */
    public static String model(List<JsonObject> cubes, float[] origin, double uvWidth, double uvHeight,
                        IntFunction<String> texture) {
        JsonObject named = new JsonObject();
        JsonArray out = new JsonArray();
        for (JsonObject cube : cubes) {
            float grow = (float) number(cube, "inflate", 0);
            JsonObject element = new JsonObject();
            element.add("from", shifted(floats(cube.get("from")), origin, -grow));
            element.add("to", shifted(floats(cube.get("to")), origin, grow));
            float[] turn = floats(cube.get("rotation"));
            int axis = 0;
            for (int i = 1; i < 3; i++) if (Math.abs(turn[i]) > Math.abs(turn[axis])) axis = i;
            float angle = Math.max(-45, Math.min(45, Math.round(turn[axis] / 22.5f) * 22.5f));
            if (angle != 0) {
                JsonObject rotation = new JsonObject();
                rotation.addProperty("angle", angle);
                rotation.addProperty("axis", "xyz".substring(axis, axis + 1));
                rotation.add("origin", shifted(floats(cube.get("origin")), origin, 0));
                element.add("rotation", rotation);
            }
            JsonObject faces = new JsonObject();
            if (cube.get("faces") instanceof JsonObject written) {
                for (Map.Entry<String, JsonElement> entry : written.entrySet()) {
                    JsonObject face = entry.getValue().getAsJsonObject();
                    JsonElement index = face.get("texture");
                    String name = index != null && index.isJsonPrimitive() && index.getAsJsonPrimitive().isNumber()
                            ? texture.apply(index.getAsInt()) : null;
                    if (name == null) continue;
                    named.addProperty(index.getAsString(), name);
                    float[] uv = floats(face.get("uv"));
                    JsonArray scaled = new JsonArray();
                    for (int i = 0; i < 4; i++) scaled.add(uv[i] * 16 / (i % 2 == 0 ? uvWidth : uvHeight));
                    JsonObject drawn = new JsonObject();
                    drawn.add("uv", scaled);
                    drawn.addProperty("texture", "#" + index.getAsString());
                    if (face.has("rotation")) drawn.addProperty("rotation", face.get("rotation").getAsInt());
                    faces.add(entry.getKey(), drawn);
                }
            }
            element.add("faces", faces);
            out.add(element);
        }
        if (!named.isEmpty()) named.add("particle", named.entrySet().iterator().next().getValue());
        JsonObject model = new JsonObject();
        model.add("textures", named);
        model.add("elements", out);
        return model.toString();
    }

    /** A point in model coordinates: moved so that {@code origin} is at 8, 8, 8, and grown outwards by {@code grow}. */
    private static JsonArray shifted(float[] point, float[] origin, float grow) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < 3; i++) out.add(point[i] - origin[i] + 8 + grow);
        return out;
    }

    /** The list under the key; empty where there is none. */
    public static JsonArray array(JsonObject object, String key) {
        return object.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    /** The text under the key; null where there is none. */
    public static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** The number under the key; {@code fallback} where there is none. */
    public static double number(JsonObject object, String key, double fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : fallback;
    }

    /** Three (or four, for a UV) numbers; zeros where none are written. */
    private static float[] floats(JsonElement value) {
        float[] out = new float[4];
        if (value instanceof JsonArray array) {
            for (int i = 0; i < Math.min(4, array.size()); i++) out[i] = array.get(i).getAsFloat();
        }
        return out;
    }
}
