package ai.resourcepack.engine.core.bedrock;

import ai.resourcepack.engine.api.Keyframe;
import ai.resourcepack.engine.core.model.Rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A rig as a Bedrock game draws it: its geometry and its clips as animations. Bedrock mirrors
 * Blockbench's x, so pivots and cubes are written mirrored, and a keyframe goes back to the way the
 * project wrote it (the rig reads its x and y turns and its x move the other way round).
 */
final class BedrockGeometry {

    private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};

    private BedrockGeometry() {
    }

    /** A name as Bedrock ids hold it: lowercase, with anything but letters, digits and _ as _. */
    static String sanitize(String name) {
        // "Demo:Golem-2" gives "demo_golem_2".
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * The animation id of a model's clip. A clip named {@code animation.golem.walk} is the model's
     * {@code walk}, as the rig finds it by either name.
     */
    static String animationId(String key, String clip) {
        return "animation." + BedrockContent.NAMESPACE + "." + key + "."
                + sanitize(clip.substring(clip.lastIndexOf('.') + 1));
    }

    static String geometryId(String key) {
        return "geometry." + BedrockContent.NAMESPACE + "." + key;
    }

    /** The geometry file: each bone with its cubes, all drawn from the one texture a Bedrock entity wears. */
    static JsonObject geometry(String key, Rig rig) {
        JsonArray bones = new JsonArray();
        for (Rig.Bone bone : rig.bones()) {
            JsonObject out = new JsonObject();
            out.addProperty("name", bone.name());
            if (bone.parent() != null) {
                out.addProperty("parent", bone.parent());
            }
            out.add("pivot", mirrored(bone.pivot(), true, false));
            out.add("rotation", mirrored(bone.rotation(), true, true));
            JsonArray cubes = new JsonArray();
            for (JsonObject cube : bone.cubes()) {
                cubes.add(cube(cube));
            }
            out.add("cubes", cubes);
            bones.add(out);
        }
        JsonObject description = new JsonObject();
        description.addProperty("identifier", geometryId(key));
        description.addProperty("texture_width", rig.uvWidth());
        description.addProperty("texture_height", rig.uvHeight());
        JsonObject geometry = new JsonObject();
        geometry.add("description", description);
        geometry.add("bones", bones);
        JsonArray all = new JsonArray();
        all.add(geometry);
        JsonObject file = new JsonObject();
        file.addProperty("format_version", "1.12.0");
        file.add("minecraft:geometry", all);
        return file;
    }

    /**
     * One cube: its corner nearest the origin with x mirrored, its size, and each face's UV as a
     * corner and a size; up and down are drawn from their far corner, as Bedrock reads them. A face
     * without a texture is not drawn.
     */
    private static JsonObject cube(JsonObject cube) {
        float[] from = floats(cube.get("from"));
        float[] to = floats(cube.get("to"));
        JsonObject out = new JsonObject();
        out.add("origin", array(-to[0], from[1], from[2]));
        out.add("size", array(to[0] - from[0], to[1] - from[1], to[2] - from[2]));
        if (cube.has("inflate")) {
            out.add("inflate", cube.get("inflate"));
        }
        float[] turn = floats(cube.get("rotation"));
        if (turn[0] != 0 || turn[1] != 0 || turn[2] != 0) {
            out.add("pivot", mirrored(floats(cube.get("origin")), true, false));
            out.add("rotation", mirrored(turn, true, true));
        }
        JsonObject uv = new JsonObject();
        JsonObject faces = cube.get("faces") instanceof JsonObject written ? written : new JsonObject();
        for (String name : FACES) {
            if (!(faces.get(name) instanceof JsonObject face) || face.get("texture") == null || face.get("texture").isJsonNull()) {
                continue;
            }
            float[] corners = floats(face.get("uv"));
            boolean flipped = name.equals("up") || name.equals("down");
            JsonObject drawn = new JsonObject();
            drawn.add("uv", flipped ? array(corners[2], corners[3]) : array(corners[0], corners[1]));
            drawn.add("uv_size", flipped ? array(corners[0] - corners[2], corners[1] - corners[3])
                    : array(corners[2] - corners[0], corners[3] - corners[1]));
            uv.add(name, drawn);
        }
        out.add("uv", uv);
        return out;
    }

    /**
     * The animations file: the rest pose, which moves nothing, and each clip with its bones'
     * keyframes by time; a smooth keyframe is marked catmullrom.
     */
    static JsonObject animations(String key, Rig rig) {
        JsonObject animations = new JsonObject();
        JsonObject rest = new JsonObject();
        rest.add("bones", new JsonObject());
        animations.add(BedrockContent.restAnimation(key), rest);
        for (Map.Entry<String, Rig.Clip> clip : rig.clips().entrySet()) {
            JsonObject bones = new JsonObject();
            clip.getValue().bones().forEach((bone, channels) -> {
                JsonObject out = new JsonObject();
                channels.forEach((channel, frames) -> out.add(channel, frames(channel, frames)));
                bones.add(bone, out);
            });
            JsonObject animation = new JsonObject();
            animation.addProperty("loop", clip.getValue().loop());
            animation.addProperty("animation_length", clip.getValue().length());
            animation.add("bones", bones);
            animations.add(animationId(key, clip.getKey()), animation);
        }
        JsonObject file = new JsonObject();
        file.addProperty("format_version", "1.8.0");
        file.add("animations", animations);
        return file;
    }

    private static JsonObject frames(String channel, List<Keyframe> frames) {
        JsonObject out = new JsonObject();
        for (Keyframe frame : frames) {
            boolean turn = channel.equals("rotation");
            boolean move = channel.equals("position");
            JsonArray value = array(turn || move ? -frame.x() : frame.x(), turn ? -frame.y() : frame.y(), frame.z());
            JsonElement written = value;
            if (frame.interpolation() == Keyframe.Interpolation.SMOOTH) {
                JsonObject smooth = new JsonObject();
                smooth.add("post", value);
                smooth.addProperty("lerp_mode", "catmullrom");
                written = smooth;
            }
            out.add(String.valueOf(frame.time()), written);
        }
        return out;
    }

    /** Three values with x (and, for a turn, y) the other way round. */
    private static JsonArray mirrored(float[] values, boolean x, boolean y) {
        return array(x ? -values[0] : values[0], y ? -values[1] : values[1], values[2]);
    }

    private static JsonArray array(float... values) {
        JsonArray out = new JsonArray();
        for (float value : values) {
            // -0 is written as 0, so that the same rig always gives the same bytes.
            out.add(value == 0 ? 0f : value);
        }
        return out;
    }

    private static float[] floats(JsonElement value) {
        float[] out = new float[4];
        if (value instanceof JsonArray array) {
            for (int i = 0; i < Math.min(4, array.size()); i++) {
                out[i] = array.get(i).getAsFloat();
            }
        }
        return out;
    }
}
