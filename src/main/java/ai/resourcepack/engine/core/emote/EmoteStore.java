package ai.resourcepack.engine.core.emote;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.Keyframe;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.item.ModelSources;
import ai.resourcepack.engine.core.model.Rig;
import ai.resourcepack.engine.core.pack.PackContributor;
import ai.resourcepack.engine.core.pack.PackFiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The emotes, and the player rig that performs them. An emote is an animation of a Blockbench project,
 * from the {@code emotes/} definitions:
 *
 * <pre>
 * model: wave          the project (.bbmodel) that holds it (default: the emote's name)
 * animation: wave      which of its animations (default: the emote's name)
 * loop: true           whether it loops (default: as the animation says)
 * </pre>
 *
 * <p>A group named after a part of the player animates that part: {@code head}, {@code body},
 * {@code right_arm}, {@code left_arm}, {@code right_leg}, {@code left_leg}, and with elbows and knees
 * {@code right_forearm}, {@code left_forearm}, {@code right_shin}, {@code left_shin}; a group named
 * {@code root} moves the whole player. The player's parts are baked into the pack as item models, wide
 * and slim, for the default skins and for each skin pinned in the {@link SkinCache}; a skin's rig is
 * there once a build has baked it. Bones are jointed (split at elbows and knees) when an emote bends one.
 */
public final class EmoteStore implements PackContributor {

    /** Where the pack keeps the bones' item models. */
    private static final String NAMESPACE = "rpengine";
    /** The rig of the default skins. */
    private static final String DEFAULT = "_default";
    /** Limbs and the bones that hang off their ends in a jointed rig. */
    private static final Map<String, String> LOWER = Map.of("rightarm", "rightforearm", "leftarm", "leftforearm",
            "rightleg", "rightshin", "leftleg", "leftshin");

    /** The player's parts: pivot, box and skin UV (then its overlay's) in pixels about the model origin, 16 above the feet. */
    private static final List<Bone> PARTS = List.of(
            new Bone("head", null, new float[] {0, 8, 0}, new float[] {-4, 8, -4}, new float[] {8, 8, 8}, new int[] {0, 0, 32, 0}, 0),
            new Bone("body", null, new float[] {0, 8, 0}, new float[] {-4, -4, -2}, new float[] {8, 12, 4}, new int[] {16, 16, 16, 32}, 0),
            new Bone("rightarm", null, new float[] {4, 6, 0}, new float[] {4, -4, -2}, new float[] {4, 12, 4}, new int[] {40, 16, 40, 32}, 0),
            new Bone("leftarm", null, new float[] {-4, 6, 0}, new float[] {-8, -4, -2}, new float[] {4, 12, 4}, new int[] {32, 48, 48, 48}, 0),
            new Bone("rightleg", null, new float[] {2, -4, 0}, new float[] {0, -16, -2}, new float[] {4, 12, 4}, new int[] {0, 16, 0, 32}, 0),
            new Bone("leftleg", null, new float[] {-2, -4, 0}, new float[] {-4, -16, -2}, new float[] {4, 12, 4}, new int[] {16, 48, 0, 48}, 0));

    /** A rig of parts baked for one skin. */
    public static final class PlayerRig {
        /** The skin's key, or {@link #DEFAULT}. */
        final String skin;
        /** {@code slim} or {@code wide} as the skin was pinned; null for the default skins, which come in both. */
        final String variant;
        /** Whether its parts were baked jointed. */
        final boolean jointed;

        PlayerRig(String skin, String variant, boolean jointed) {
            this.skin = skin;
            this.variant = variant;
            this.jointed = jointed;
        }
    }

    /** One bone of the player rig: its key, its parent's, its pivot in pixels, and the box it draws. */
    public static final class Bone {
        public final String key;
        public final String parent;
        public final float[] pivot;
        final float[] from;
        final float[] size;
        /** The skin UV of the part's box, then of its overlay. */
        final int[] uv;
        /** The first row of the part's skin the box takes: a lower limb takes the lower half. */
        final int top;

        Bone(String key, String parent, float[] pivot, float[] from, float[] size, int[] uv, int top) {
            this.key = key;
            this.parent = parent;
            this.pivot = pivot;
            this.from = from;
            this.size = size;
            this.uv = uv;
            this.top = top;
        }
    }

    /** One emote: each part's channels, the whole player's (or null), its length in seconds and whether it loops. */
    public static final class Emote {
        public final Map<String, Map<String, List<Keyframe>>> animators;
        public final Map<String, List<Keyframe>> root;
        public final double length;
        public final boolean loop;

        Emote(Map<String, Map<String, List<Keyframe>>> animators, Map<String, List<Keyframe>> root, double length, boolean loop) {
            this.animators = animators;
            this.root = root;
            this.length = length;
            this.loop = loop;
        }
    }

    private final SkinCache skins;
    /** The emotes of the last load, by id and by bare name. */
    private volatile Map<String, Emote> emotes = Map.of();
    /** Whether an emote bends an elbow or a knee. */
    private volatile boolean jointed;
    /** The rigs the last build baked, by skin key. */
    private volatile Map<String, PlayerRig> baked = Map.of();

    public EmoteStore(SkinCache skins) {
        this.skins = skins;
    }

    /** Reads the emotes; one whose project or animation is not there is left out with a warning. */
    public List<Diagnostic> replace(LoadReport report, PackFiles files) {
        Map<String, Emote> read = new HashMap<>();
        List<Diagnostic> problems = new ArrayList<>();
        boolean bends = false;
        for (ContentDefinition definition : report.definitions(ContentKind.EMOTE)) {
            ContentId id = definition.id();
            String model = definition.body().string("model").orElse(id.path());
            Optional<ModelSources.Found> found = ModelSources.find(id.namespace(), model, ".bbmodel",
                    path -> files.read(id.namespace(), path));
            Rig.Clip clip;
            try {
                clip = found.isEmpty() ? null : Rig.read(found.get().bytes()).clip(definition.body().string("animation").orElse(id.path()));
            } catch (RuntimeException unreadable) {
                clip = null;
            }
            if (clip == null) {
                problems.add(Diagnostic.warning(definition.origin(), id.path(), "No animation "
                        + definition.body().string("animation").orElse(id.path()) + " in a Blockbench project at "
                        + ModelSources.describe(id.namespace(), model, ".bbmodel") + ", so the emote was left out."));
                continue;
            }
            Map<String, Map<String, List<Keyframe>>> animators = new LinkedHashMap<>();
            Map<String, List<Keyframe>> root = null;
            for (Map.Entry<String, Map<String, List<Keyframe>>> bone : clip.bones().entrySet()) {
                String key = bone.getKey().replaceAll("[^a-z0-9]", "");
                if (key.equals("root")) root = bone.getValue();
                else animators.put(key, bone.getValue());
                bends |= LOWER.containsValue(key);
            }
            Emote emote = new Emote(animators, root, clip.length(), definition.body().bool("loop").orElse(clip.loop()));
            read.put(id.toString(), emote);
            read.putIfAbsent(id.path(), emote);
        }
        emotes = Map.copyOf(read);
        jointed = bends;
        return problems;
    }

    /** An emote by id, or by its bare name; null when there is none. */
    public Emote find(String name) {
        return name == null ? null : emotes.get(name);
    }

    /** The rig baked for the skin key (null for the default skins); null until a build baked it. */
    public PlayerRig rigForKey(String key) {
        return baked.get(key == null ? DEFAULT : key);
    }

    /** Whether a build baked the skin key's rig. */
    public boolean hasRigFor(String key) {
        return rigForKey(key) != null;
    }

    /** Whether the rig's parts were baked jointed. */
    public boolean usesJointed(PlayerRig rig) {
        return rig.jointed;
    }

    /** The rig's bones, parents before their children. */
    public List<Bone> bonesFor(PlayerRig rig) {
        return bones(rig.jointed);
    }

    /** The point the whole player turns about: the feet, in pixels about the model origin. */
    public float[] rootPivot() {
        return new float[] {0, -16, 0};
    }

    /** The item model that draws a bone of the rig. */
    public static String boneItemId(PlayerRig rig, String key, String variant, boolean jointed) {
        return NAMESPACE + ":puppet/" + rig.skin + "/" + variant + (jointed ? "_jointed/" : "/") + key;
    }

    /** The bone a held item hangs off at the end of the limb named: the forearm of a jointed arm. */
    public static String attachEndBone(String attach) {
        return attach == null ? null : LOWER.getOrDefault(attach, attach);
    }

    /** The parts; a jointed limb is split into its upper half and a lower one hanging off it, bending at the middle. */
    private static List<Bone> bones(boolean jointed) {
        List<Bone> out = new ArrayList<>();
        for (Bone part : PARTS) {
            String lower = LOWER.get(part.key);
            if (!jointed || lower == null) {
                out.add(part);
                continue;
            }
            float half = part.size[1] / 2;
            float[] size = {part.size[0], half, part.size[2]};
            out.add(new Bone(part.key, null, part.pivot, new float[] {part.from[0], part.from[1] + half, part.from[2]}, size, part.uv, 0));
            out.add(new Bone(lower, part.key, new float[] {part.pivot[0], part.from[1] + half, 0}, part.from, size, part.uv, (int) half));
        }
        return out;
    }

    /** Bakes the rig of the default skins and of each pinned skin, and keeps what it baked. */
    @Override
    public void contribute(Bundle bundle, LoadReport report, Contribution out) {
        boolean bends = jointed;
        Map<String, PlayerRig> made = new HashMap<>();
        made.put(DEFAULT, new PlayerRig(DEFAULT, null, bends));
        bake(out, made.get(DEFAULT), "minecraft:entity/player/wide/steve", "minecraft:entity/player/slim/alex");
        // The default skins are the game's own, so the block atlas has to be told to stitch them in.
        String atlas = "assets/minecraft/atlases/blocks.json";
        if (!out.has(atlas)) {
            out.add(atlas, ("{\"sources\":[{\"type\":\"single\",\"resource\":\"minecraft:entity/player/wide/steve\"},"
                    + "{\"type\":\"single\",\"resource\":\"minecraft:entity/player/slim/alex\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, SkinCache.Skin> skin : skins.pinned().entrySet()) {
            PlayerRig rig = new PlayerRig(skin.getKey(), skin.getValue().slim() ? SkinModel.SLIM : SkinModel.WIDE, bends);
            out.add("assets/" + NAMESPACE + "/textures/skin/" + skin.getKey() + ".png", skin.getValue().png());
            String texture = NAMESPACE + ":skin/" + skin.getKey();
            bake(out, rig, texture, texture);
            made.put(skin.getKey(), rig);
        }
        baked = Map.copyOf(made);
    }

    /** Writes a model and an item model for each bone of the rig, wide and slim. */
    private static void bake(Contribution out, PlayerRig rig, String wideTexture, String slimTexture) {
        for (String variant : List.of(SkinModel.WIDE, SkinModel.SLIM)) {
            boolean slim = variant.equals(SkinModel.SLIM);
            for (Bone bone : bones(rig.jointed)) {
                List<JsonObject> cubes = List.of(box(bone, slim, 0, 0), box(bone, slim, 2, bone.key.equals("head") ? 0.5f : 0.25f));
                String model = Rig.model(cubes, new float[3], 64, 64, i -> slim ? slimTexture : wideTexture);
                String path = boneItemId(rig, bone.key, variant, rig.jointed).substring(NAMESPACE.length() + 1);
                out.add("assets/" + NAMESPACE + "/models/" + path + ".json", model.getBytes(StandardCharsets.UTF_8));
                out.add("assets/" + NAMESPACE + "/items/" + path + ".json", ("{\"model\":{\"type\":\"minecraft:model\",\"model\":\""
                        + NAMESPACE + ":" + path + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A bone's box as a project writes a cube, with the skin's box UV: the layer at {@code uv[layer]}, grown
     * by {@code grow}. A slim arm is a pixel narrower, on the side away from the body.
     */
    private static JsonObject box(Bone bone, boolean slim, int layer, float grow) {
        boolean arm = bone.key.endsWith("arm");
        float w = slim && arm ? bone.size[0] - 1 : bone.size[0];
        float h = bone.size[1];
        float d = bone.size[2];
        float x = slim && arm && bone.from[0] < 0 ? bone.from[0] + 1 : bone.from[0];
        int u = bone.uv[layer];
        int v = bone.uv[layer + 1];
        // Each side takes the rows of the part's skin that the box covers; the top is drawn where the part
        // starts and the bottom where it ends, which the upper half of a jointed limb does not.
        float side = v + d + bone.top;
        JsonObject faces = new JsonObject();
        faces.add("east", face(u, side, u + d, side + h));
        faces.add("north", face(u + d, side, u + d + w, side + h));
        faces.add("west", face(u + d + w, side, u + 2 * d + w, side + h));
        faces.add("south", face(u + 2 * d + w, side, u + 2 * d + 2 * w, side + h));
        if (bone.top == 0) faces.add("up", face(u + d, v, u + d + w, v + d));
        if (!LOWER.containsKey(bone.key) || h == 12) faces.add("down", face(u + d + w, v + d, u + d + 2 * w, v));
        JsonObject cube = new JsonObject();
        cube.add("from", numbers(x, bone.from[1], bone.from[2]));
        cube.add("to", numbers(x + w, bone.from[1] + h, bone.from[2] + d));
        cube.addProperty("inflate", grow);
        cube.add("faces", faces);
        return cube;
    }

    private static JsonObject face(float u1, float v1, float u2, float v2) {
        JsonObject face = new JsonObject();
        face.add("uv", numbers(u1, v1, u2, v2));
        face.addProperty("texture", 0);
        return face;
    }

    private static JsonArray numbers(float... values) {
        JsonArray out = new JsonArray();
        for (float value : values) out.add(value);
        return out;
    }
}
