package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.core.model.Rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Reads a Blockbench project ({@code .bbmodel}): its embedded textures, and its cubes and mesh
 * faces, each on the bone of the nearest outliner group named after one of
 * {@link Armor3dBaker#BONES}. Elements on no such bone are left out.
 */
public final class Armor3dBlockbench {

    private static final String PNG = "data:image/png;base64,";

    private Armor3dBlockbench() {
    }

    /** What a project holds: its textures as PNG bytes, by index, and its cubes and quads. */
    public record Source(List<byte[]> textures, List<Cube> cubes, List<Quad> quads) {
    }

    /**
     * One cube face: {@code uv} as {@code [u1, v1, u2, v2]} in a UV space
     * {@code uvWidth} by {@code uvHeight} wide, the texture's index and the turn in degrees.
     */
    public record Face(double[] uv, double uvWidth, double uvHeight, int texture, int rotation) {
    }

    /** One cube in model pixels; rotation (degrees) and origin are null when the project has none. */
    public record Cube(Armor3dSet.Piece piece, String bone, double[] from, double[] to, double[] rotation,
                       double[] origin, Map<String, Face> faces) {
    }

    /** One mesh face of four corners in model pixels, with the UV of each corner. */
    public record Quad(Armor3dSet.Piece piece, String bone, int texture, double uvWidth, double uvHeight,
                       double[][] uvs, double[][] corners) {
    }

    /** Reads the project, or adds an error and gives empty when it cannot be used. */
    public static Optional<Source> read(byte[] bytes, String origin, String key, List<Diagnostic> diagnostics) {
        JsonObject project;
        try {
            project = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException unreadable) {
            diagnostics.add(Diagnostic.error(origin, key, "The model is not a Blockbench project it could read: "
                    + unreadable.getMessage()));
            return Optional.empty();
        }
        JsonObject resolution = project.has("resolution") ? project.getAsJsonObject("resolution") : new JsonObject();
        double width = Rig.number(resolution, "width", 16);
        double height = Rig.number(resolution, "height", 16);

        List<byte[]> textures = new ArrayList<>();
        List<double[]> spans = new ArrayList<>();
        Map<String, Integer> byUuid = new HashMap<>();
        for (JsonElement each : Rig.array(project, "textures")) {
            JsonObject texture = each.getAsJsonObject();
            String source = Rig.text(texture, "source");
            if (source == null || !source.startsWith(PNG)) {
                diagnostics.add(Diagnostic.error(origin, key, "The texture " + Rig.text(texture, "name")
                        + " is not in the project. Save the project in Blockbench with its textures embedded."));
                return Optional.empty();
            }
            try {
                textures.add(Base64.getDecoder().decode(source.substring(PNG.length())));
            } catch (IllegalArgumentException broken) {
                diagnostics.add(Diagnostic.error(origin, key, "The texture " + Rig.text(texture, "name") + " is damaged."));
                return Optional.empty();
            }
            // A texture may have its own UV size; else the project's resolution is its UV space.
            spans.add(new double[] {Rig.number(texture, "uv_width", width), Rig.number(texture, "uv_height", height)});
            byUuid.put(Rig.text(texture, "uuid"), textures.size() - 1);
        }
        if (textures.isEmpty()) {
            diagnostics.add(Diagnostic.error(origin, key, "The model has no texture. Paint or add one in Blockbench."));
            return Optional.empty();
        }

        Map<String, String> bones = new HashMap<>();
        for (JsonElement node : Rig.array(project, "outliner")) {
            place(node, null, bones);
        }

        List<Cube> cubes = new ArrayList<>();
        List<Quad> quads = new ArrayList<>();
        for (JsonElement each : Rig.array(project, "elements")) {
            JsonObject element = each.getAsJsonObject();
            String bone = bones.get(Rig.text(element, "uuid"));
            if (bone == null) continue;
            Armor3dSet.Piece piece = Armor3dBaker.BONES.get(bone).piece();
            double[] rotation = vector(element, "rotation");
            double[] pivot = vector(element, "origin");
            JsonObject faces = element.has("faces") ? element.getAsJsonObject("faces") : new JsonObject();
            if ("mesh".equals(Rig.text(element, "type"))) {
                JsonObject vertices = element.getAsJsonObject("vertices");
                faces:
                for (Map.Entry<String, JsonElement> entry : faces.entrySet()) {
                    JsonObject face = entry.getValue().getAsJsonObject();
                    int texture = texture(face, byUuid, textures.size());
                    JsonArray corners = face.getAsJsonArray("vertices");
                    // Only quads and triangles are drawn; a triangle repeats its last corner.
                    if (texture < 0 || corners == null || corners.size() < 3 || corners.size() > 4) continue;
                    double[][] at = new double[4][];
                    double[][] uvs = new double[4][];
                    for (int i = 0; i < 4; i++) {
                        String name = corners.get(Math.min(i, corners.size() - 1)).getAsString();
                        double[] local = vector(vertices, name);
                        uvs[i] = vector(face.getAsJsonObject("uv"), name);
                        if (local == null || uvs[i] == null) continue faces;
                        // Mesh vertices sit around the element's origin and turn with it.
                        double[] turned = rotation == null ? local : Armor3dBaker.rotate(local, rotation);
                        at[i] = pivot == null ? turned
                                : new double[] {turned[0] + pivot[0], turned[1] + pivot[1], turned[2] + pivot[2]};
                    }
                    double[] span = spans.get(texture);
                    quads.add(new Quad(piece, bone, texture, span[0], span[1], uvs, at));
                }
                continue;
            }
            double[] from = vector(element, "from");
            double[] to = vector(element, "to");
            if (from == null || to == null) continue;
            // An inflated cube grows the same on every side.
            double grow = Rig.number(element, "inflate", 0);
            for (int i = 0; i < 3; i++) {
                from[i] -= grow;
                to[i] += grow;
            }
            Map<String, Face> own = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : faces.entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                int texture = texture(face, byUuid, textures.size());
                double[] uv = numbers(face.get("uv"));
                // A face without a texture is not drawn.
                if (texture < 0 || uv == null || uv.length != 4) continue;
                double[] span = spans.get(texture);
                own.put(entry.getKey(), new Face(uv, span[0], span[1], texture, (int) Rig.number(face, "rotation", 0)));
            }
            cubes.add(new Cube(piece, bone, from, to, rotation, pivot, own));
        }
        return Optional.of(new Source(List.copyOf(textures), List.copyOf(cubes), List.copyOf(quads)));
    }

    /** Notes the bone of every element under the node: the innermost group named after a bone. */
    private static void place(JsonElement node, String bone, Map<String, String> bones) {
        if (node.isJsonPrimitive()) {
            if (bone != null) bones.put(node.getAsString(), bone);
            return;
        }
        JsonObject group = node.getAsJsonObject();
        String name = Rig.text(group, "name");
        String named = name == null ? null : name.toLowerCase(Locale.ROOT);
        String next = named != null && Armor3dBaker.BONES.containsKey(named) ? named : bone;
        for (JsonElement child : Rig.array(group, "children")) {
            place(child, next, bones);
        }
    }

    /** A face's texture index (written as an index or a texture's uuid), or -1 for none. */
    private static int texture(JsonObject face, Map<String, Integer> byUuid, int count) {
        JsonElement texture = face.get("texture");
        if (texture == null || !texture.isJsonPrimitive()) return -1;
        int index = texture.getAsJsonPrimitive().isNumber() ? texture.getAsInt()
                : byUuid.getOrDefault(texture.getAsString(), -1);
        return index < count ? index : -1;
    }

    private static double[] vector(JsonObject object, String key) {
        double[] v = object == null ? null : numbers(object.get(key));
        return v == null || v.length < 2 ? null : v;
    }

    private static double[] numbers(JsonElement value) {
        if (value == null || !value.isJsonArray()) return null;
        JsonArray array = value.getAsJsonArray();
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.get(i).getAsDouble();
        }
        return out;
    }
}
