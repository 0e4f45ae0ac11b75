/*
 * Turns a Blockbench-style armor source into resource pack files: per-texture PNGs, item model
 * JSON, item definitions and, optionally, shader-encoded equipment art. The main bake walks the
 * armor pieces in enum order. For each piece it builds one icon model, plus one model per bone for
 * cubes with expressible rotations and one model per group of cubes that share an unsupported
 * rotation and origin. It then passes every cube and quad on a known bone to encodeShaderSet,
 * which stacks the textures into one RGBA atlas. Shader failures raised as
 * IllegalArgumentException are returned as a message instead of stopping the bake.
 */
package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.core.pack.Images;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class Armor3dBaker {

    private Armor3dBaker() {
    }

    /**
     * Links a bone name to the armor piece that owns it and to the pivot point its parts attach
     * at.
     */
    public record Bone(Armor3dSet.Piece piece, double[] pivot) {
    }

    /**
     * Head and body share one pivot. The right-side bones below use negative x and their left
     * twins use positive x.
     */
    private static final double[] HEAD = {0, 24, 0};
    private static final double[] BODY = {0, 24, 0};
    private static final double[] RIGHT_ARM = {-5, 22, 0};
    private static final double[] LEFT_ARM = {5, 22, 0};
    private static final double[] RIGHT_LEG = {-1.9, 12, 0};
    private static final double[] LEFT_LEG = {1.9, 12, 0};

    /**
     * Only cubes and quads whose bone is a key here are ever baked; anything else is silently
     * dropped. Waist reuses the body pivot and the feet reuse the leg pivots.
     */
    public static final Map<String, Bone> BONES = bones();

    private static Map<String, Bone> bones() {
        Map<String, Bone> map = new LinkedHashMap<>();
        map.put("head", new Bone(Armor3dSet.Piece.HELMET, HEAD));
        map.put("body", new Bone(Armor3dSet.Piece.CHESTPLATE, BODY));
        map.put("right_arm", new Bone(Armor3dSet.Piece.CHESTPLATE, RIGHT_ARM));
        map.put("left_arm", new Bone(Armor3dSet.Piece.CHESTPLATE, LEFT_ARM));
        map.put("waist", new Bone(Armor3dSet.Piece.LEGGINGS, BODY));
        map.put("right_leg", new Bone(Armor3dSet.Piece.LEGGINGS, RIGHT_LEG));
        map.put("left_leg", new Bone(Armor3dSet.Piece.LEGGINGS, LEFT_LEG));
        map.put("right_foot", new Bone(Armor3dSet.Piece.BOOTS, RIGHT_LEG));
        map.put("left_foot", new Bone(Armor3dSet.Piece.BOOTS, LEFT_LEG));
        return Collections.unmodifiableMap(map);
    }

    /**
     * Subtracted from the block centre {8,8,8}, this gives the helmet anchor {0,28,0}. element()
     * then shifts helmet cubes by {8,-20,8}, so a point at y=28 lands on y=8.
     */
    static final double[] HELMET_SHIFT = {8, -20, 8};

    /**
     * Divided by the fitBounds factor to undo any shrinking on the head display. For example,
     * k=0.5 gives a head scale of 3.2.
     */
    static final double HELMET_HEAD_SCALE = 1.6;

    /**
     * files holds the main pack output and overlayFiles holds the shader overlay output.
     * shaderProblem is non-null only when shader encoding threw IllegalArgumentException.
     */
    public record Baked(Armor3dSet set, String namespace, Map<String, byte[]> files,
                        Map<String, byte[]> overlayFiles, String shaderProblem) {

        /**
         * Shorthand for a bake with no overlay files and no shader problem.
         */
        public Baked(Armor3dSet set, String namespace, Map<String, byte[]> files) {
            this(set, namespace, files, Map.of(), null);
        }
    }

    /**
     * Defaults: displays on, shader helmet off, shaders on, not cosmetic.
     */
    public static Baked bake(String namespace, String key, String name, Armor3dBlockbench.Source source) {
        return bake(namespace, key, name, source, true);
    }

    public static Baked bake(String namespace, String key, String name, Armor3dBlockbench.Source source,
                             boolean displays) {
        return bake(namespace, key, name, source, displays, false);
    }

    public static Baked bake(String namespace, String key, String name, Armor3dBlockbench.Source source,
                             boolean displays, boolean shaderHelmet) {
        return bake(namespace, key, name, source, displays, shaderHelmet, true);
    }

    public static Baked bake(String namespace, String key, String name, Armor3dBlockbench.Source source,
                             boolean displays, boolean shaderHelmet, boolean shaders) {
        return bake(namespace, key, name, source, displays, shaderHelmet, shaders, false);
    }

    /**
     * Cosmetic bakes skip shaders entirely. They also treat the helmet like every other piece,
     * giving it per-bone parts rather than a single head model.
     */
    public static Baked bakeCosmetic(String namespace, String key, String name, Armor3dBlockbench.Source source) {
        return bake(namespace, key, name, source, true, false, false, true);
    }

    private static Baked bake(String namespace, String key, String name, Armor3dBlockbench.Source source,
                              boolean displays, boolean shaderHelmet, boolean shaders, boolean cosmetic) {
        String setId = namespace + ":" + key;
        // A TreeMap keeps the output paths sorted by name.
        Map<String, byte[]> files = new TreeMap<>();

        List<String> textureRefs = new ArrayList<>();
        int count = source.textures().size();
        for (int i = 0; i < count; i++) {
            // A lone texture gets no suffix. Three textures become key_0, key_1 and key_2.
            String file = "item/armor3d/" + key + (count == 1 ? "" : "_" + i);
            textureRefs.add(namespace + ":" + file);
            files.put("assets/" + namespace + "/textures/" + file + ".png", source.textures().get(i));
        }
        JsonObject textures = new JsonObject();
        for (int i = 0; i < textureRefs.size(); i++) {
            // Texture slots are named "0", "1" and so on, matching the "#n" references that
            // model() writes for each face.
            textures.addProperty(String.valueOf(i), textureRefs.get(i));
        }
        // The particle texture is always the first one; a source with no textures makes get(0)
        // throw here.
        textures.addProperty("particle", textureRefs.get(0));

        Map<String, JsonObject> models = new LinkedHashMap<>();
        Map<Armor3dSet.Piece, Armor3dSet.Worn> pieces = new EnumMap<>(Armor3dSet.Piece.class);

        for (Armor3dSet.Piece piece : Armor3dSet.Piece.values()) {
            List<Armor3dBlockbench.Cube> own = new ArrayList<>();
            for (Armor3dBlockbench.Cube cube : source.cubes()) {
                if (cube.piece() == piece && BONES.containsKey(cube.bone())) own.add(cube);
            }
            boolean meshed = false;
            for (Armor3dBlockbench.Quad quad : source.quads()) {
                // Quads only mark a piece as present. They never enter these item models and reach
                // output only through the shader path.
                meshed |= quad.piece() == piece && BONES.containsKey(quad.bone());
            }
            if (own.isEmpty() && !meshed) continue;

            // A non-cosmetic helmet becomes a single model worn through its head display. It gets
            // no bone parts, and its cubes keep their approximated rotations.
            if (piece == Armor3dSet.Piece.HELMET && !cosmetic) {
                double[] anchor = sub(new double[] {8, 8, 8}, HELMET_SHIFT);
                List<Element> elements = new ArrayList<>();
                for (Armor3dBlockbench.Cube cube : own) {
                    elements.add(element(cube, anchor, Turn.APPROXIMATE));
                }
                double k = fitBounds(elements);
                // With shaderHelmet set, the head scale is 0, so the item model collapses on the
                // head.
                double head = shaderHelmet ? 0 : (HELMET_HEAD_SCALE / k);
                // A quad-only helmet has no elements, so it gets a display holding only the head
                // transform.
                JsonObject display = elements.isEmpty() ? new JsonObject() : itemDisplay(elements);
                JsonObject headTransform = new JsonObject();
                headTransform.add("rotation", array(0, 180, 0));
                headTransform.add("translation", array(0, 0, 0));
                headTransform.add("scale", array(r4(head), r4(head), r4(head)));
                display.add("head", headTransform);
                models.put(piece.wire(), model(textures, elements, display));
                pieces.put(piece, new Armor3dSet.Worn(piece, modelString(setId, piece.wire()), List.of(), null));
                continue;
            }

            List<Element> icon = new ArrayList<>();
            // The icon anchor {0,12,0} shifts cubes by {8,-4,8}.
            for (Armor3dBlockbench.Cube cube : own) icon.add(element(cube, new double[] {0, 12, 0}, Turn.APPROXIMATE));
            // The shrink factor is not needed here. The display transforms are computed from the
            // already-shrunken elements.
            fitBounds(icon);
            // A piece made only of quads gets an empty icon with no display block.
            models.put(piece.wire(), model(textures, icon, icon.isEmpty() ? null : itemDisplay(icon)));

            List<Armor3dSet.Part> parts = new ArrayList<>();
            // Each distinct bone is handled once, in the order its first cube appears.
            Set<String> bones = new LinkedHashSet<>();
            for (Armor3dBlockbench.Cube cube : own) bones.add(cube.bone());
            for (String bone : bones) {
                List<Armor3dBlockbench.Cube> square = new ArrayList<>();
                // cubes with a rotation the model format cannot express, grouped by rotation and origin
                Map<String, List<Armor3dBlockbench.Cube>> turned = new LinkedHashMap<>();
                for (Armor3dBlockbench.Cube cube : own) {
                    if (!cube.bone().equals(bone)) continue;
                    if (isLegal(cube.rotation())) {
                        square.add(cube);
                    } else {
                        // Cubes are grouped only when both rotation and origin match exactly as
                        // strings, so each group can be carried by one part rotation.
                        turned.computeIfAbsent(key(cube.rotation()) + "|" + key(cube.origin()),
                                k -> new ArrayList<>()).add(cube);
                    }
                }
                // The lookup is never null, because own only holds cubes on known bones.
                double[] pivot = BONES.get(bone).pivot();

                if (!square.isEmpty()) {
                    // The model name is the piece's wire name, a dot and the bone name.
                    String model = piece.wire() + "." + bone;
                    List<Element> elements = new ArrayList<>();
                    for (Armor3dBlockbench.Cube cube : square) elements.add(element(cube, pivot, Turn.KEEP));
                    double k = fitBounds(elements);
                    if (displays) models.put(model, model(textures, elements, null));
                    // The scale is stored as exactly 1.0f when fitBounds did not shrink, otherwise
                    // as the factor rounded to four places.
                    parts.add(new Armor3dSet.Part(bone, modelString(setId, model), floats(pivot), null,
                            k == 1.0 ? 1.0f : (float) r4(k)));
                }

                // Numbers the rotated groups per bone, giving suffixes .0, .1 and so on.
                int n = 0;
                for (List<Armor3dBlockbench.Cube> group : turned.values()) {
                    // Anchoring on the first cube's origin puts the group's rotation centre at
                    // model point {8,8,8}. SQUARE leaves the elements unrotated, and the full
                    // rotation is carried in the part instead.
                    double[] origin = group.get(0).origin();
                    String model = piece.wire() + "." + bone + "." + (n++);
                    List<Element> elements = new ArrayList<>();
                    for (Armor3dBlockbench.Cube cube : group) elements.add(element(cube, origin, Turn.SQUARE));
                    double k = fitBounds(elements);
                    if (displays) models.put(model, model(textures, elements, null));
                    parts.add(new Armor3dSet.Part(bone, modelString(setId, model), floats(r4(origin)),
                            floats(r4(group.get(0).rotation())), k == 1.0 ? 1.0f : (float) r4(k)));
                }
            }
            // Without displays no bone models were written, so the parts list is left empty as
            // well.
            pieces.put(piece, new Armor3dSet.Worn(piece, modelString(setId, piece.wire()),
                    displays ? List.copyOf(parts) : List.of(), null));
        }

        // These defaults stand when shaders are off or encoding fails.
        Map<String, byte[]> overlayFiles = Map.of();
        String shaderProblem = null;
        List<int[]> shaderProtocols = List.of();
        if (shaders) {
            try {
                Armor3dShaderEncoder.Encoded encoded = encodeShaderSet(namespace, key, source, shaderHelmet);
                files.putAll(encoded.baseFiles());
                overlayFiles = encoded.overlayFiles();
                shaderProtocols = Armor3dShaders.protocols();
                // Equipment art is attached only to pieces that already have a Worn entry. Helmet
                // art is skipped unless shaderHelmet is set.
                for (Map.Entry<Armor3dSet.Piece, String> art : encoded.equipment().entrySet()) {
                    Armor3dSet.Worn worn = pieces.get(art.getKey());
                    if (worn == null
                            || (!shaderHelmet && art.getKey() == Armor3dSet.Piece.HELMET)) {
                        continue;
                    }
                    pieces.put(art.getKey(), new Armor3dSet.Worn(worn.piece(), worn.item(), worn.parts(), art.getValue()));
                }
            } catch (IllegalArgumentException problem) {
                // When encodeShaderSet throws, nothing from the encoder has been added to files.
                shaderProblem = problem.getMessage();
            }
        }
        // Each model gets its JSON under models/item/armor3d/<key>/ and an item definition of type
        // minecraft:model under items/armor3d/<key>/ that points at it.
        for (Map.Entry<String, JsonObject> model : models.entrySet()) {
            String path = "item/armor3d/" + key + "/" + model.getKey();
            files.put("assets/" + namespace + "/models/" + path + ".json", json(model.getValue()));
            JsonObject definition = new JsonObject();
            JsonObject inner = new JsonObject();
            inner.addProperty("type", "minecraft:model");
            inner.addProperty("model", namespace + ":" + path);
            definition.add("model", inner);
            files.put("assets/" + namespace + "/items/armor3d/" + key + "/" + model.getKey() + ".json", json(definition));
        }

        Armor3dSet set = new Armor3dSet(setId, name, pieces, shaderProtocols, namespace + ":armor3d/" + key + "/");
        // The overlay map is copied into a TreeMap so its entries come out sorted by path.
        return new Baked(set, namespace, Collections.unmodifiableMap(files),
                Collections.unmodifiableMap(new TreeMap<>(overlayFiles)), shaderProblem);
    }

    /**
     * Defaults to leaving helmet geometry out of the shader encoding.
     */
    static Armor3dShaderEncoder.Encoded encodeShaderSet(String namespace, String key,
                                                        Armor3dBlockbench.Source source) {
        return encodeShaderSet(namespace, key, source, false);
    }

    static Armor3dShaderEncoder.Encoded encodeShaderSet(String namespace, String key,
                                                        Armor3dBlockbench.Source source, boolean shaderHelmet) {
        List<BufferedImage> images = new ArrayList<>();
        // The atlas width is never below 24 pixels.
        int width = 24;
        int height = 0;
        // An image that cannot be read aborts the whole encoding, whether the read throws or
        // returns null.
        for (byte[] png : source.textures()) {
            BufferedImage image;
            try {
                image = Images.read(png);
            } catch (IOException | RuntimeException unreadable) {
                image = null;
            }
            if (image == null) {
                throw new IllegalArgumentException("one of its images could not be read");
            }
            images.add(image);
            width = Math.max(width, image.getWidth());
            height += image.getHeight();
        }
        // Reached when the source has no textures, or only zero-height ones.
        if (height == 0) {
            throw new IllegalArgumentException("it has no images");
        }

        // stack all textures vertically into one RGBA atlas
        byte[] rgba = new byte[width * height * 4];
        // Records the first atlas row of each texture. For textures 16 and 32 pixels high, top is
        // {0,16} and height is 48.
        int[] top = new int[images.size()];
        int y0 = 0;
        for (int t = 0; t < images.size(); t++) {
            BufferedImage image = images.get(t);
            top[t] = y0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    // Textures narrower than the atlas leave their right-hand columns as zero
                    // bytes, which is fully transparent.
                    int i = ((y0 + y) * width + x) * 4;
                    // ARGB is repacked into RGBA byte order. Alpha uses an unsigned shift so the
                    // top byte comes down cleanly.
                    rgba[i] = (byte) (argb >> 16);
                    rgba[i + 1] = (byte) (argb >> 8);
                    rgba[i + 2] = (byte) argb;
                    rgba[i + 3] = (byte) (argb >>> 24);
                }
            }
            y0 += image.getHeight();
        }

        // cubes and separated stay index-aligned, so separated.get(i) always belongs to
        // cubes.get(i).
        List<Armor3dBlockbench.Cube> cubes = new ArrayList<>();
        List<Armor3dSeparation.Part> separated = new ArrayList<>();
        for (Armor3dBlockbench.Cube cube : source.cubes()) {
            if (!BONES.containsKey(cube.bone())) continue;
            cubes.add(cube);
            // Clones give the separation step its own from and to arrays. The values read back at
            // each part below come from these copies.
            separated.add(new Armor3dSeparation.Part(cube.from().clone(), cube.to().clone(),
                    cube.rotation(), cube.origin(), cube.faces().keySet()));
        }
        // Helmet cubes still take part in separation. They are filtered out afterwards so the
        // indices stay aligned.
        Armor3dSeparation.separate(separated);

        List<Armor3dShaderEncoder.Part> parts = new ArrayList<>();
        for (int i = 0; i < cubes.size(); i++) {
            Armor3dBlockbench.Cube cube = cubes.get(i);
            if (cube.piece() == Armor3dSet.Piece.HELMET && !shaderHelmet) continue;
            Map<String, Armor3dShaderEncoder.FaceArt> faces = new LinkedHashMap<>();
            for (Map.Entry<String, Armor3dBlockbench.Face> entry : cube.faces().entrySet()) {
                Armor3dBlockbench.Face face = entry.getValue();
                // Faces that reference a texture index outside the loaded images are dropped.
                if (face.texture() < 0 || face.texture() >= images.size()) continue;
                BufferedImage image = images.get(face.texture());
                // Converts UV units to atlas pixels. A 64-pixel-wide image with uvWidth 32 gives
                // sx=2, so u=10 becomes pixel 20, and v is shifted down by the texture's top row.
                double sx = image.getWidth() / face.uvWidth();
                double sy = image.getHeight() / face.uvHeight();
                double oy = top[face.texture()];
                faces.put(entry.getKey(), new Armor3dShaderEncoder.FaceArt(new double[] {
                        face.uv()[0] * sx, oy + face.uv()[1] * sy, face.uv()[2] * sx, oy + face.uv()[3] * sy,
                }, face.rotation()));
            }
            parts.add(new Armor3dShaderEncoder.Part(cube.bone(), separated.get(i).from(), separated.get(i).to(),
                    cube.rotation(), cube.origin(), faces));
        }

        List<Armor3dShaderEncoder.Quad> quads = new ArrayList<>();
        for (Armor3dBlockbench.Quad quad : source.quads()) {
            if (!BONES.containsKey(quad.bone())) continue;
            if (quad.piece() == Armor3dSet.Piece.HELMET && !shaderHelmet) continue;
            // Quads with an out-of-range texture index are skipped, not rejected.
            if (quad.texture() < 0 || quad.texture() >= images.size()) continue;
            BufferedImage image = images.get(quad.texture());
            double sx = image.getWidth() / quad.uvWidth();
            double sy = image.getHeight() / quad.uvHeight();
            double oy = top[quad.texture()];
            double[][] uvs = new double[4][];
            for (int i = 0; i < 4; i++) {
                uvs[i] = new double[] {quad.uvs()[i][0] * sx, oy + quad.uvs()[i][1] * sy};
            }
            quads.add(new Armor3dShaderEncoder.Quad(quad.bone(), quad.corners(), uvs));
        }

        // Also thrown when every piece of geometry is helmet geometry and shaderHelmet is off.
        if (parts.isEmpty() && quads.isEmpty()) {
            throw new IllegalArgumentException("it has nothing below the neck, which is all the shaders draw");
        }
        return Armor3dShaderEncoder.encode(namespace, "armor3d/" + key, parts, quads, width, height, rgba);
    }

    /**
     * With setId "ns:key" and name "boots", this gives "armor3d:ns:key/boots".
     */
    static String modelString(String setId, String name) {
        return "armor3d:" + setId + "/" + name;
    }

    /**
     * element() treats only SQUARE specially, by dropping the rotation; KEEP and APPROXIMATE both
     * snap the rotation to a legal one.
     */
    enum Turn { KEEP, SQUARE, APPROXIMATE }

    /**
     * Mutable so that fitBounds can rewrite the coordinates and rotation origin in place. A null
     * rotationOrigin means the element is unrotated.
     */
    static final class Element {
        double[] from;
        double[] to;
        double[] rotationOrigin;
        String axis;
        double angle;
        final Map<String, Armor3dBlockbench.Face> faces;

        Element(double[] from, double[] to, Map<String, Armor3dBlockbench.Face> faces) {
            this.from = from;
            this.to = to;
            this.faces = faces;
        }
    }

    /**
     * Moves the anchor onto model point {8,8,8}. With anchor {0,12,0} the shift is {8,-4,8}, so a
     * corner at {-4,12,-2} becomes {4,8,6}.
     */
    static Element element(Armor3dBlockbench.Cube cube, double[] anchor, Turn turn) {
        double[] shift = sub(new double[] {8, 8, 8}, anchor);
        Element el = new Element(add(cube.from(), shift), add(cube.to(), shift), cube.faces());
        double[] rotation = cube.rotation();
        if (turn == Turn.SQUARE || rotation == null || cube.origin() == null
                || (rotation[0] == 0 && rotation[1] == 0 && rotation[2] == 0)) {
            return el;
        }
        // A null result means the rotation snapped to 0, and the element stays unrotated.
        Legal legal = legalRotationFrom(cube.origin(), rotation);
        if (legal != null) {
            el.rotationOrigin = add(legal.origin, shift);
            el.axis = legal.axis;
            el.angle = legal.angle;
        }
        return el;
    }

    // true when the rotation is none, or a single-axis turn of ±22.5 or ±45 degrees
    static boolean isLegal(double[] turn) {
        if (turn == null || (turn[0] == 0 && turn[1] == 0 && turn[2] == 0)) return true;
        int nonZero = 0;
        double value = 0;
        for (double v : turn) {
            if (v != 0) {
                nonZero++;
                value = v;
            }
        }
        // Exactly one axis may be non-zero, so {0,30,0} and {45,0,22.5} both fail.
        return nonZero == 1 && (value == 22.5 || value == -22.5 || value == 45 || value == -45);
    }

    private record Legal(double[] origin, String axis, double angle) {
    }

    /**
     * Keeps only the axis with the largest normalized angle; ties go to the earlier axis because
     * the comparison is strict. It then snaps that angle to the nearest allowed step. {10,-40,5}
     * becomes y at -45, and {0,10,0} snaps to 0 and returns null.
     */
    private static Legal legalRotationFrom(double[] origin, double[] angles) {
        String[] axes = {"x", "y", "z"};
        String axis = "x";
        double best = 0;
        for (int i = 0; i < 3; i++) {
            double angle = normalizeDegrees(angles[i]);
            if (Math.abs(angle) > Math.abs(best)) {
                best = angle;
                axis = axes[i];
            }
        }

        double angle = SNAP_ANGLES[0];
        for (double candidate : SNAP_ANGLES) {
            // On an exact tie between two steps the earlier, lower candidate is kept. Any angle
            // beyond ±45 snaps to ±45.
            if (Math.abs(candidate - best) < Math.abs(angle - best)) angle = candidate;
        }
        if (angle == 0) return null;
        return new Legal(origin.clone(), axis, angle);
    }

    private static final double[] SNAP_ANGLES = {-45, -22.5, 0, 22.5, 45};

    private static double normalizeDegrees(double deg) {
        // Wraps into (-180,180] and rounds to two decimals. For example, 270 becomes
        // ((450%360)+360)%360-180 = -90.
        double wrapped = ((deg + 180) % 360 + 360) % 360 - 180;
        if (wrapped == -180) wrapped = 180;
        return Math.round(wrapped * 100) / 100.0;
    }

    // shrinks elements toward the block centre so they stay within the model's 24-unit reach
    static double fitBounds(List<Element> elements) {
        // Reach is the largest single-coordinate distance from 8. A corner at x=-24 gives reach
        // 32, so k=0.75 and x moves to 8-32*0.75=-16.
        double reach = 0;
        for (Element el : elements) {
            for (double v : el.from) reach = Math.max(reach, Math.abs(v - 8));
            for (double v : el.to) reach = Math.max(reach, Math.abs(v - 8));
        }
        // Returns exactly 1 when nothing moves, which callers test with k == 1.0.
        if (reach <= 24) return 1;
        double k = 24 / reach;
        for (Element el : elements) {
            el.from = squeeze(el.from, k);
            el.to = squeeze(el.to, k);
            if (el.rotationOrigin != null) el.rotationOrigin = squeeze(el.rotationOrigin, k);
        }
        return k;
    }

    private static double[] squeeze(double[] v, double k) {
        return new double[] {r4(8 + (v[0] - 8) * k), r4(8 + (v[1] - 8) * k), r4(8 + (v[2] - 8) * k)};
    }

    /**
     * Rotates about z, then y, then x, with angles in degrees.
     */
    static double[] rotate(double[] v, double[] deg) {
        double x = Math.toRadians(deg[0]);
        double y = Math.toRadians(deg[1]);
        double z = Math.toRadians(deg[2]);
        double a = v[0], b = v[1], c = v[2];
        double a1 = a * Math.cos(z) - b * Math.sin(z);
        double b1 = a * Math.sin(z) + b * Math.cos(z);
        double a2 = a1 * Math.cos(y) + c * Math.sin(y);
        double c1 = -a1 * Math.sin(y) + c * Math.cos(y);
        double b2 = b1 * Math.cos(x) - c1 * Math.sin(x);
        double c2 = b1 * Math.sin(x) + c1 * Math.cos(x);
        return new double[] {a2, b2, c2};
    }

    /**
     * Scales the bounding box so its largest side fills fill units, capped at 4×, then translates
     * its rotated centre back to the origin. For a 0..32 box in the gui slot, scale is
     * 14.5/32=0.4531 and the centre offset is 8 on each axis.
     */
    static JsonObject framed(List<Element> elements, double[] rotation, double fill, double[] nudge) {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (Element el : elements) {
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(lo[i], Math.min(el.from[i], el.to[i]));
                hi[i] = Math.max(hi[i], Math.max(el.from[i], el.to[i]));
            }
        }
        // The floor of 1 prevents a division by zero for flat or point-sized geometry.
        double extent = Math.max(Math.max(hi[0] - lo[0], hi[1] - lo[1]), Math.max(hi[2] - lo[2], 1));
        double scale = Math.min(4.0, fill / extent);
        double[] centre = {(lo[0] + hi[0]) / 2 - 8, (lo[1] + hi[1]) / 2 - 8, (lo[2] + hi[2]) / 2 - 8};
        double[] moved = rotate(new double[] {centre[0] * scale, centre[1] * scale, centre[2] * scale}, rotation);

        JsonObject out = new JsonObject();
        out.add("rotation", array(rotation));
        double[] translation = new double[3];
        for (int i = 0; i < 3; i++) {
            // The nudge is added after centring, and each translation component is clamped to ±80.
            translation[i] = r4(Math.max(-80, Math.min(80, -moved[i] + nudge[i])));
        }
        out.add("translation", array(translation));
        double s = r4(scale);
        out.add("scale", array(s, s, s));
        return out;
    }

    /**
     * Callers pass only non-empty lists; an empty one would leave the box infinite and the centre
     * NaN. The first-person slots mirror each other in y rotation and x nudge.
     */
    static JsonObject itemDisplay(List<Element> elements) {
        final double[] none = {0, 0, 0};
        JsonObject display = new JsonObject();
        display.add("gui", framed(elements, new double[] {15, 30, 0}, 14.5, none));
        display.add("ground", framed(elements, new double[] {0, 0, 0}, 7, none));
        display.add("fixed", framed(elements, new double[] {0, 180, 0}, 12, none));
        display.add("thirdperson_righthand", framed(elements, new double[] {0, 0, 0}, 7, new double[] {0, 2, 1}));
        display.add("thirdperson_lefthand", framed(elements, new double[] {0, 0, 0}, 7, new double[] {0, 2, 1}));
        display.add("firstperson_righthand", framed(elements, new double[] {0, -20, 0}, 8, new double[] {1, 3, 0}));
        display.add("firstperson_lefthand", framed(elements, new double[] {0, 20, 0}, 8, new double[] {-1, 3, 0}));
        return display;
    }

    private static JsonObject model(JsonObject textures, List<Element> elements, JsonObject display) {
        JsonObject model = new JsonObject();
        // Each model gets its own copy of the texture map.
        model.add("textures", textures.deepCopy());
        JsonArray out = new JsonArray();
        for (Element el : elements) {
            JsonObject element = new JsonObject();
            element.add("from", array(r4(el.from)));
            element.add("to", array(r4(el.to)));
            if (el.rotationOrigin != null) {
                JsonObject rotation = new JsonObject();
                rotation.add("origin", array(r4(el.rotationOrigin)));
                rotation.addProperty("axis", el.axis);
                rotation.add("angle", number(el.angle));
                element.add("rotation", rotation);
            }
            JsonObject faces = new JsonObject();
            for (Map.Entry<String, Armor3dBlockbench.Face> entry : el.faces.entrySet()) {
                Armor3dBlockbench.Face face = entry.getValue();
                JsonObject written = new JsonObject();
                // Rescales UVs to the 0–16 model range. With uvWidth 64, u=32 is written as 8.
                written.add("uv", array(
                        r4(face.uv()[0] * 16 / face.uvWidth()), r4(face.uv()[1] * 16 / face.uvHeight()),
                        r4(face.uv()[2] * 16 / face.uvWidth()), r4(face.uv()[3] * 16 / face.uvHeight())));
                written.addProperty("texture", "#" + face.texture());
                // Face rotation is written only when it is non-zero.
                if (face.rotation() != 0) written.addProperty("rotation", face.rotation());
                faces.add(entry.getKey(), written);
            }
            element.add("faces", faces);
            out.add(element);
        }
        model.add("elements", out);
        if (display != null) model.add("display", display);
        return model;
    }

    private static final Gson GSON = new Gson();

    private static byte[] json(JsonObject object) {
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonArray array(double... values) {
        JsonArray out = new JsonArray();
        for (double value : values) out.add(number(value));
        return out;
    }

    // writes whole numbers without a fractional part
    private static JsonPrimitive number(double value) {
        // -0.0 also compares equal to 0 here, so it is written as 0.
        if (value == 0) return new JsonPrimitive(0);
        // The 1e9 bound keeps the long cast well in range. 3.0 is written as 3, while 2.5 keeps
        // its fraction.
        if (value == Math.rint(value) && Math.abs(value) < 1e9) return new JsonPrimitive((long) value);
        return new JsonPrimitive(value);
    }

    static double r4(double v) {
        // Rounds to four decimal places, so 0.123456 becomes 0.1235.
        return Math.round(v * 10000) / 10000.0;
    }

    static double[] r4(double[] v) {
        return new double[] {r4(v[0]), r4(v[1]), r4(v[2])};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * Narrows to floats, which can lose precision beyond about seven significant digits.
     */
    private static float[] floats(double[] v) {
        return new float[] {(float) v[0], (float) v[1], (float) v[2]};
    }

    private static String key(double[] v) {
        // A null vector maps to "". Components use Double.toString, so 0.0 and -0.0 give different
        // keys.
        return v == null ? "" : v[0] + "," + v[1] + "," + v[2];
    }
}
