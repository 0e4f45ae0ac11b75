/*
 * Turns armour cubes, explicit quads and an RGBA atlas into PNG textures that carry mesh data
 * beside the pixels, plus equipment JSON that points each armour piece at header rows in those
 * textures. Every face becomes four mirrored, block-scaled corners with normalised UVs; corners
 * are then made relative to their bone's pivot, and positions and UVs are deduplicated into
 * indexed vertices. One shared Texture holds a header, one texel per face, the flipped atlas and
 * the position, UV and vertex tables. Each piece packs its faces four per box into layer headers,
 * and each equipment layer gets its own PNG of shared rows plus its headers.
 */
package ai.resourcepack.engine.core.armor3d;

import ai.resourcepack.engine.core.pack.Images;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Encodes armour geometry and its texture atlas into shader-readable equipment
 * textures (one per equipment layer) and the equipment JSON files of each piece.
 */
final class Armor3dShaderEncoder {

    /** One face's UV rectangle in atlas pixels and its rotation in degrees. */
    record FaceArt(double[] rect, int rotation) {}

    /** One cube: its bone, bounds, optional rotation about an origin, and its faces. */
    record Part(String bone, double[] from, double[] to, double[] rotation,
            double[] origin, Map<String, FaceArt> faces) {}

    /** One explicit quad in model pixels with corner UVs. */
    record Quad(String bone, double[][] corners, double[][] uvs) {}

    /**
     * The encoded files: {@code baseFiles} holds one atlas per equipment layer,
     * {@code overlayFiles} the per-piece equipment JSON; {@code equipment} maps
     * each emitted piece to its equipment id.
     */
    record Encoded(Map<String, byte[]> baseFiles, Map<String, byte[]> overlayFiles,
            Map<Armor3dSet.Piece, String> equipment, int nfaces) {}

    /**
     * Bone names map to ids 0..8; the id indexes PIVOT and is the bone byte written into layer
     * headers, and cubes or quads on any other bone are dropped.
     */
    private static final Map<String, Integer> PART =
            Map.of("body", 0, "head", 1, "right_arm", 2, "left_arm", 3,
                    "right_leg", 4, "left_leg", 5, "right_foot", 6,
                    "left_foot", 7, "waist", 8);
    /** Bone pivots in model pixels, indexed by the ids in {@link #PART}. */
    private static final double[][] PIVOT = {
        {0, 24, 0}, {0, 24, 0}, {-5, 22, 0}, {5, 22, 0},
        {-1.9, 12, 0}, {1.9, 12, 0}, {-1.9, 12, 0}, {1.9, 12, 0}, {0, 24, 0},
    };
    // face name → {normal, right, up} directions.
    private static final Map<String, double[][]> FACE = Map.of(
            "south", new double[][] {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}},
            "north", new double[][] {{0, 0, -1}, {-1, 0, 0}, {0, 1, 0}},
            "east", new double[][] {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}},
            "west", new double[][] {{-1, 0, 0}, {0, 0, 1}, {0, 1, 0}},
            "up", new double[][] {{0, 1, 0}, {1, 0, 0}, {0, 0, -1}},
            "down", new double[][] {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}});

    /** One wearable piece: its equipment layer, the bones it may render, the
     *  carrier bone per box, optional per-box tags, and its box count. */
    private record PieceMap(Armor3dSet.Piece piece, String layer, int[] allowed,
            int[] carrier, int[] tags, int nboxes) {}

    /**
     * Processed in this order, which fixes row numbers within each layer table: helmet, chestplate
     * and boots share humanoid, while leggings alone use humanoid_leggings.
     */
    private static final PieceMap[] PIECES = {
        new PieceMap(Armor3dSet.Piece.HELMET, "humanoid", new int[] {1}, new int[] {1}, null, 2),
        new PieceMap(Armor3dSet.Piece.CHESTPLATE, "humanoid", new int[] {0, 2, 3}, new int[] {2, 3, 0}, null, 3),
        new PieceMap(Armor3dSet.Piece.LEGGINGS, "humanoid_leggings", new int[] {4, 5, 8},
                new int[] {5, 4, 0}, new int[] {5, 4, 8}, 3),
        new PieceMap(Armor3dSet.Piece.BOOTS, "humanoid", new int[] {6, 7}, new int[] {7, 6}, null, 2),
    };
    private static final int DYNAMIC_SLOTS = 2;
    /**
     * First shared row-0 texel that each layer header starts from.
     */
    private static final int HEADER_FROM = 8;
    /**
     * Fifteen texels (60 bytes) cover texels 8..22, leaving texel 23 for the row where layer
     * headers begin.
     */
    private static final int HEADER_TEXELS = 15;

    private Armor3dShaderEncoder() {
    }

    /** @param rgba the atlas pixels, RGBA8, row-major. */
    static Encoded encode(String namespace, String prefix, List<Part> parts,
            int atlasW, int atlasH, byte[] rgba) {
        // Same as the full form with no explicit quads.
        return encode(namespace, prefix, parts, List.of(), atlasW, atlasH, rgba);
    }

    /**
     * Parts and quads together must yield at least one face, and rgba must hold at least atlasW *
     * atlasH * 4 bytes or the copy loop runs past its end.
     */
    static Encoded encode(String namespace, String prefix, List<Part> parts,
            List<Quad> quads, int atlasW, int atlasH, byte[] rgba) {
        // Only lowercase letters, digits and _ . / - pass, since the prefix goes into asset paths
        // and the namespaced texture id.
        if (!prefix.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Bad armour asset prefix: " + prefix);
        // ── 1. one quad per (cube, face) ──
        List<Integer> faceParts = new ArrayList<>();
        // Parallel lists indexed by face (bone id, four corners in blocks, four normalised UVs); a
        // face's index here is what layer headers store.
        List<double[][]> faceCorners = new ArrayList<>();
        List<double[][]> faceUvs = new ArrayList<>();
        for (Part p : parts) {
            Integer part = PART.get(p.bone());
            if (part == null) continue;
            double[] c = new double[3], h = new double[3];
            for (int k = 0; k < 3; k++) {
                // Centre and half-extent per axis, e.g. from 0 to 4 gives centre 2 and half 2.
                c[k] = (p.from()[k] + p.to()[k]) / 2;
                h[k] = (p.to()[k] - p.from()[k]) / 2;
            }
            for (var entry : p.faces().entrySet()) {
                double[][] f = FACE.get(entry.getKey());
                // Faces with a null art entry or a name outside FACE are skipped.
                if (entry.getValue() == null || f == null) continue;
                double[] n = f[0], right = f[1], up = f[2];
                double[] centre = new double[3];
                // Moving out from the centre along the normal by the half-extent reaches the face
                // plane, e.g. south of a cube spanning z -2..2 gives z = 2.
                for (int k = 0; k < 3; k++) centre[k] = c[k] + n[k] * h[k];
                // Projecting the half-extents onto the face's right and up axes gives its
                // half-width and half-height; abs keeps them positive for axes such as north's
                // right, which is -x.
                double hr = Math.abs(right[0] * h[0] + right[1] * h[1] + right[2] * h[2]);
                double hu = Math.abs(up[0] * h[0] + up[1] * h[1] + up[2] * h[2]);
                // Corner order is top-left, top-right, bottom-right, bottom-left along right and
                // up, the same order as the UV list below.
                double[][] signs = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
                double[][] corners = new double[4][];
                for (int i = 0; i < 4; i++) {
                    double[] pt = new double[3];
                    for (int k = 0; k < 3; k++)
                        pt[k] = centre[k] + right[k] * hr * signs[i][0] + up[k] * hu * signs[i][1];
                    // Rotation needs both angles and origin; with either null the corner is left
                    // unrotated.
                    if (p.rotation() != null && p.origin() != null) {
                        // Rotate about the cube's own origin.
                        double[] o = p.origin();
                        double[] turned = rotXYZ(new double[] {
                            pt[0] - o[0], pt[1] - o[1], pt[2] - o[2] }, p.rotation());
                        pt = new double[] {
                            turned[0] + o[0], turned[1] + o[1], turned[2] + o[2] };
                    }
                    // Mirror x and z, then convert pixels to blocks.
                    pt = new double[] { -pt[0], pt[1], -pt[2] };
                    // fixed6 snaps float noise, for instance from the rotation, so equal corners
                    // give equal position keys later.
                    corners[i] = new double[] {
                        fixed6(pt[0] / 16), fixed6(pt[1] / 16), fixed6(pt[2] / 16) };
                }
                double[] rect = entry.getValue().rect();
                double u0 = rect[0], v0 = rect[1], u1 = rect[2], v1 = rect[3];
                // Clockwise from the rect's top-left, shifted by the face rotation.
                double[][] uvList = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                // Only whole quarter turns count: 90 gives 1, -90 gives 3 through floorMod, and 45
                // truncates to 0.
                int turns = Math.floorMod(entry.getValue().rotation() / 90, 4);
                double[][] uvs = new double[4][];
                for (int i = 0; i < 4; i++) {
                    // Each corner takes the UV turns steps before it, so with one turn corner 0
                    // gets {u0, v1}.
                    double[] uv = uvList[Math.floorMod(i - turns, 4)];
                    // U is divided by the atlas width and V flipped to bottom-up; on a 64x64 atlas
                    // pixel (16, 16) becomes (0.25, 0.75).
                    uvs[i] = new double[] { fixed6(uv[0] / atlasW), fixed6(1 - uv[1] / atlasH) };
                }
                faceParts.add(part);
                faceCorners.add(corners);
                faceUvs.add(uvs);
            }
        }
        // Explicit quads are stored the same way as cube faces.
        for (Quad q : quads) {
            Integer part = PART.get(q.bone());
            // A quad needs a known bone and exactly four corners and four UVs; it is mirrored and
            // scaled like cube corners but never rotated.
            if (part == null || q.corners().length != 4 || q.uvs().length != 4) continue;
            double[][] corners = new double[4][];
            double[][] uvs = new double[4][];
            for (int i = 0; i < 4; i++) {
                double[] pt = q.corners()[i];
                corners[i] = new double[] {
                    fixed6(-pt[0] / 16),
                    fixed6(pt[1] / 16),
                    fixed6(-pt[2] / 16)
                };
                uvs[i] = new double[] {
                    fixed6(q.uvs()[i][0] / atlasW),
                    fixed6(1 - q.uvs()[i][1] / atlasH)
                };
            }
            faceParts.add(part);
            faceCorners.add(corners);
            faceUvs.add(uvs);
        }
        int nfaces = faceParts.size();
        if (nfaces == 0) throw new IllegalArgumentException("the set has no faces to encode");
        // ── 2. positions relative to each present bone's mirrored pivot ──
        Map<Integer, double[]> partRef = new HashMap<>();
        // Only bones that own a face get a reference; pivots are mirrored like corners and scaled
        // to blocks, so right_arm's {-5, 22, 0} becomes {0.3125, 1.375, 0}.
        Set<Integer> present = new HashSet<>(faceParts);
        for (int id = 0; id < PIVOT.length; id++)
            if (present.contains(id)) {
                double[] o = PIVOT[id];
                double[] mirrored = { -o[0], o[1], -o[2] };
                partRef.put(id, new double[] {mirrored[0] / 16, mirrored[1] / 16, mirrored[2] / 16});
            }
        List<double[]> positions = new ArrayList<>();
        List<double[]> uvs = new ArrayList<>();
        List<int[]> vertices = new ArrayList<>();
        Map<String, Integer> posIndex = new HashMap<>();
        Map<String, Integer> uvIndex = new HashMap<>();
        for (int fi = 0; fi < nfaces; fi++) {
            double[] r = partRef.get(faceParts.get(fi));
            for (int i = 0; i < 4; i++) {
                double[] pos = faceCorners.get(fi)[i];
                // Every PART id indexes PIVOT, so each face's bone has an entry and its corners
                // end up relative to that pivot.
                if (r != null) pos = new double[] {pos[0] - r[0], pos[1] - r[1], pos[2] - r[2]};
                double[] uv = faceUvs.get(fi)[i];
                // Keys for sharing equal positions and UVs between vertices.
                String pk = (pos[0] + 0.0) + "," + (pos[1] + 0.0) + "," + (pos[2] + 0.0);
                // UVs match on eight decimals; a repeated key reuses the first index, so the
                // tables keep first-seen order.
                String uk = toFixed(uv[0], 8) + "," + toFixed(uv[1], 8);
                Integer pi = posIndex.get(pk);
                if (pi == null) { pi = positions.size(); posIndex.put(pk, pi); positions.add(pos); }
                Integer ui = uvIndex.get(uk);
                if (ui == null) { ui = uvs.size(); uvIndex.put(uk, ui); uvs.add(uv); }
                // Four vertices are added per face in face order, so face f owns vertices 4f to
                // 4f+3.
                vertices.add(new int[] {pi, ui});
            }
        }
        // Texture width equals the atlas width, and every table wraps at it.
        int tw = atlasW, th = atlasH;
        // Row 0 must be wide enough for the header texels, which reach index 23.
        if (tw < 24) throw new IllegalArgumentException(
                "an armour atlas must be at least 24px wide (got " + tw + ")");
        // Width and height are written as two bytes each in the header, so 65535 is the largest
        // value that fits.
        if (tw > 65535 || th > 65535) throw new IllegalArgumentException(
                "armour atlas too large: " + tw + "x" + th);
        // Every stored coordinate must fit the 24-bit centred encoding.
        for (double[] p : positions) for (int a = 0; a < 3; a++) {
            // y is checked after the same half-block shift used when writing, so the stored 2^23 +
            // w * 65536 stays within 0..2^24-1.
            double w = p[a] - (a == 1 ? 0.5 : 0.0);
            if (!(w >= -128.0 && w < 128.0))
                throw new IllegalArgumentException(
                        "a cube is too far from its bone to encode");
        }
        final int nvertices = nfaces * 4;
        int headerRows = 2;
        // Rows are: two header rows, one texel per face, the atlas, then position, UV and vertex
        // tables, each rounded up to whole rows.
        int uvH = ceilDiv(nfaces, tw);
        int vpH = ceilDiv(positions.size() * 3, tw);
        int vtH = ceilDiv(uvs.size() * 2, tw);
        int vH = ceilDiv(vertices.size() * 2, tw);
        int usedRows = headerRows + uvH + th + vpH + vtH + vH;
        // With a 64x64 atlas, 100 faces, 150 positions, 200 UVs and 400 vertices the rows are
        // 2+2+64+8+7+13 = 96, rounded up to 128.
        int ty = powerOfTwoAtLeast(Math.max(usedRows, 1));
        Texture buf = new Texture(tw, ty);
        int nframes = 1;
        // ── header, row 0 ──
        buf.put(0, 0, 0x0C, 0x22, 0x38, 0xFF);
        // Multi-byte counts are split: width and the high byte of height here, the top three
        // vertex-count bytes in texel 2, table heights in texel 5, and the low bytes of height,
        // vertex count and UV-table height in texel 7.
        buf.put(1, 0, tw / 256, tw % 256, th / 256, 0xFF);
        buf.put(2, 0, nvertices / 16777216 % 256, nvertices / 65536 % 256, nvertices / 256 % 256, 0xFF);
        // Frame count takes three bytes and is fixed at one.
        buf.put(3, 0, nframes / 65536 % 256, nframes / 256 % 256, nframes % 256, 0x01);
        buf.put(4, 0, 0, 0, 1, 0x80);
        buf.put(5, 0, vpH / 256 % 256, vpH % 256, vtH / 256 % 256, 0xFF);
        buf.put(6, 0, 28, 0, 2, 0xFF);
        buf.put(7, 0, th % 256, nvertices % 256, vtH % 256, 0xFF);
        buf.put(8, 0, 64, 0, 64, 0xFF);
        buf.put(9, 0, 0, 64, 0, 0xFF);
        buf.put(10, 0, 128, 0, 128, 0xFF);
        buf.put(11, 0, 0, 128, 0, 0xFF);
        buf.put(12, 0, 0, 0, 0, 0xFF);
        buf.put(13, 0, 0, 0, 0, 0xFF);
        buf.put(14, 0, 128, 0, 128, 0xFF);
        buf.put(15, 0, 0, 128, 0, 0xFF);
        // ── header, row 1 ──
        for (int i = 0; i < tw; i++)
            buf.put(i, 1, 0, 0, 0, 0xFF);
        buf.put(5, 1, 4, 0, 1, 0xFF);
        for (int i = 0; i < 2; i++)
            buf.put(i, 1, 0, 0, 1, 0xFF);
        // ── one texel per face holding its own coordinates ──
        for (int i = 0; i < nfaces; i++) {
            // Each face texel stores its own column in red and green and its row in blue and
            // alpha; face 70 at width 64 sits at (6, 3).
            int px = i % tw, py = i / tw + headerRows;
            buf.put(px, py, px / 256 % 256, px % 256, py / 256 % 256, py % 256);
        }
        // ── the atlas pixels, rows flipped vertically ──
        for (int py = 0; py < th; py++) {
            // Output row py takes source row th-1-py, so the atlas's top row lands last.
            int srcY = th - 1 - py;
            for (int px = 0; px < tw; px++) {
                int si = (srcY * tw + px) * 4;
                buf.put(px, headerRows + uvH + py,
                        rgba[si] & 255, rgba[si + 1] & 255,
                        rgba[si + 2] & 255, rgba[si + 3] & 255);
            }
        }
        // ── positions: 3 centred 24-bit values per position ──
        int ybase = headerRows + uvH + th;
        // Half a block comes off y, the same shift the range check applied.
        double[] bakeOffset = { 0, -0.5, 0 };
        for (int i = 0; i < positions.size(); i++)
            for (int j = 0; j < 3; j++) {
                int p = i * 3 + j;
                // 2^23 centres the value and 65536 steps make one block: y 1.5 stores 8454144,
                // bytes 129, 0, 0.
                int[] v = u24(8388608.0 + positions.get(i)[j] * 65536 + bakeOffset[j] * 65536);
                buf.put(p % tw, ybase + p / tw, v[0], v[1], v[2], 255);
            }
        // ── UVs: 2 values per UV, clamped to 0..1 ──
        ybase += vpH;
        for (int i = 0; i < uvs.size(); i++)
            for (int j = 0; j < 2; j++) {
                int p = i * 2 + j;
                // Clamped UVs scale to 0..65535, so the top byte is always 0; 0.25 gives 16383,
                // bytes 0, 63, 255.
                int[] v = u24(Math.max(0, Math.min(1, uvs.get(i)[j])) * 65535.0);
                buf.put(p % tw, ybase + p / tw, v[0], v[1], v[2], 255);
            }
        // ── vertices: a position index and a UV index each ──
        ybase += vtH;
        for (int i = 0; i < vertices.size(); i++) {
            // Each vertex takes two consecutive texels: position index, then UV index.
            int[] poi = u24(vertices.get(i)[0]);
            int[] uvi = u24(vertices.get(i)[1]);
            buf.put((i * 2) % tw, ybase + (i * 2) / tw, poi[0], poi[1], poi[2], 255);
            buf.put((i * 2 + 1) % tw, ybase + (i * 2 + 1) / tw, uvi[0], uvi[1], uvi[2], 255);
        }

        // Header rows per equipment layer; pieces sharing a layer append to one list, so row
        // indices count across those pieces.
        Map<String, List<byte[]>> tables = new LinkedHashMap<>();
        Map<String, byte[]> baseFiles = new TreeMap<>();
        Map<String, byte[]> overlayFiles = new TreeMap<>();
        Map<Armor3dSet.Piece, String> equipment = new EnumMap<>(Armor3dSet.Piece.class);
        // ── per piece: layer headers and the equipment JSON ──
        for (var entry : PIECES) {
            String eqName = prefix + "_" + entry.piece().wire();
            // Tags choose whose faces fill each box and carrier the bone written for it; only
            // leggings differ, filling the third box from waist faces but writing body.
            int[] tags = entry.tags() != null ? entry.tags() : entry.carrier();
            List<List<Integer>> boxFaces = new ArrayList<>();
            for (int tag : tags) {
                List<Integer> found = new ArrayList<>();
                // A tag outside the allowed bones leaves its box empty.
                if (contains(entry.allowed(), tag)) for (int k = 0; k < faceParts.size(); k++)
                    if (faceParts.get(k) == tag) found.add(k);
                boxFaces.add(found);
            }
            // One layer per 4 faces of the fullest box.
            int layerCount = 1;
            // A box holds four faces per layer header, so 9 faces need 3 layers, the last holding
            // only its ninth face.
            for (List<Integer> f : boxFaces) layerCount = Math.max(layerCount, ceilDiv(f.size(), 4));
            List<byte[]> table = tables.computeIfAbsent(entry.layer(), key -> new ArrayList<>());
            List<Integer> rows = new ArrayList<>();
            for (int layer = 0; layer < layerCount; layer++) {
                Integer[][] slots = new Integer[entry.carrier().length][];
                boolean any = false;
                for (int box = 0; box < entry.carrier().length; box++) {
                    Integer[] slot = new Integer[5];
                    boolean filled = false;
                    for (int j = 0; j < 4; j++) {
                        int at = 4 * layer + j;
                        // Layer L takes faces 4L..4L+3 of each box; missing ones stay null and
                        // become 0xFFFF.
                        slot[j] = at < boxFaces.get(box).size() ? boxFaces.get(box).get(at) : null;
                        filled |= slot[j] != null;
                    }
                    slot[4] = entry.carrier()[box];
                    slots[box] = filled ? slot : null;
                    any |= filled;
                }
                // Layers where every box is empty add no header row.
                if (!any) continue;
                // The row is this header's index in the shared table, e.g. 1 for the chestplate's
                // first after a one-row helmet.
                rows.add(table.size());
                table.add(layerHeader(buf, entry.nboxes(), slots, entry.carrier()));
            }
            // A piece without faces gets no JSON and no equipment entry.
            if (rows.isEmpty()) continue;
            StringBuilder json = new StringBuilder("{\n  \"layers\": {\n    \""
                    + entry.layer() + "\": [\n");
            // One JSON entry per header row, all naming the same namespace:prefix texture; commas
            // go only between entries.
            for (int i = 0; i < rows.size(); i++) {
                // The undyed colour selects the header row (1-based).
                json.append("      {\n        \"texture\": \"").append(namespace)
                        .append(':').append(prefix).append("\",\n        \"dyeable\": {\n"
                        + "          \"color_when_undyed\": ").append(rows.get(i) + 1).append("\n        }\n      }")
                        .append(i + 1 < rows.size() ? ",\n" : "\n");
            }
            json.append("    ]\n  }\n}");
            overlayFiles.put("assets/" + namespace + "/equipment/" + eqName + ".json",
                    json.toString().getBytes(StandardCharsets.UTF_8));
            equipment.put(entry.piece(), namespace + ":" + eqName);
        }
        // ── one atlas per equipment layer: shared data plus that layer's header rows ──
        for (var entry : tables.entrySet()) {
            List<byte[]> headers = entry.getValue();
            if (headers.isEmpty()) continue;
            // Each file appends its headers after the used rows and rounds up again: 96 rows plus
            // 3 headers gives 128.
            int height = powerOfTwoAtLeast(usedRows + headers.size());
            byte[] data = new byte[tw * height * 4];
            // Only used rows are copied; header rows and padding start as zero bytes.
            System.arraycopy(buf.data, 0, data, 0, usedRows * tw * 4);
            // Texel 0's alpha changes to 0xFC in each per-layer file only; buf keeps 0xFF.
            data[3] = (byte) 0xFC;
            // Texel 23 holds the row where the layer headers start.
            int flagBase = 23 * 4;
            // Stored as high then low byte, so 96 rows gives 0, 96; the 24-pixel width check
            // guarantees this texel exists.
            data[flagBase] = (byte) (usedRows / 256 % 256);
            data[flagBase + 1] = (byte) (usedRows % 256);
            data[flagBase + 2] = 0;
            data[flagBase + 3] = (byte) 0xFF;
            // Each 60-byte header fills texels 8..22 of its own row.
            for (int row = 0; row < headers.size(); row++)
                System.arraycopy(headers.get(row), 0, data,
                        ((usedRows + row) * tw + HEADER_FROM) * 4, 60);
            baseFiles.put("assets/" + namespace + "/textures/entity/equipment/"
                    + entry.getKey() + "/" + prefix + ".png", png(tw, height, data));
        }
        return new Encoded(baseFiles, overlayFiles, equipment, nfaces);
    }

    /**
     * A row-major RGBA8 buffer, four bytes per texel; put keeps the low byte of each channel and
     * drops writes outside the bounds.
     */
    private static final class Texture {
        final int width, height;
        final byte[] data;
        Texture(int width, int height) {
            this.width = width;
            this.height = height;
            this.data = new byte[width * height * 4];
        }
        void put(int x, int y, int r, int g, int b, int a) {
            if (x < 0 || x >= width || y < 0 || y >= height) return;
            int i = (y * width + x) * 4;
            data[i] = (byte) (r & 255);
            data[i + 1] = (byte) (g & 255);
            data[i + 2] = (byte) (b & 255);
            data[i + 3] = (byte) (a & 255);
        }
    }

    /** Rotates v by the angles a (degrees): about Z, then Y, then X. */
    private static double[] rotXYZ(double[] v, double[] a) {
        double x = v[0], y = v[1], z = v[2];
        double ax = a[0] * Math.PI / 180, ay = a[1] * Math.PI / 180, az = a[2] * Math.PI / 180;
        // 90 degrees about Z takes (1, 0, 0) to (0, 1, 0) up to cosine rounding, which fixed6
        // later removes.
        double x1 = x * Math.cos(az) - y * Math.sin(az);
        double y1 = x * Math.sin(az) + y * Math.cos(az);
        double x2 = x1 * Math.cos(ay) + z * Math.sin(ay);
        double z1 = -x1 * Math.sin(ay) + z * Math.cos(ay);
        double y2 = y1 * Math.cos(ax) - z1 * Math.sin(ax);
        double z2 = y1 * Math.sin(ax) + z1 * Math.cos(ax);
        return new double[] {x2, y2, z2};
    }

    /** Splits v into its low three bytes, most significant first. */
    private static int[] u24(double v) {
        // Truncates toward zero and keeps bits 0..23: 8454144 gives 129, 0, 0.
        return new int[] {
            (int) ((long) (v / 65536) & 0xFF),
            (int) ((long) (v / 256) & 0xFF),
            (int) ((long) v & 0xFF)
        };
    }

    /** Builds one layer header from the shared header texels 8..22: the box
     *  count, then per box its four face indices, its bone and zeroed texels. */
    private static byte[] layerHeader(Texture buf, int nboxes,
            Integer[][] slots, int[] parts) {
        byte[] h = new byte[HEADER_TEXELS * 4];
        // Starts from buf's row-0 texels 8..22, so bytes not overwritten keep those shared values.
        System.arraycopy(buf.data, HEADER_FROM * 4, h, 0, h.length);
        // Box count goes in the alpha of texel 8.
        h[at(8) + 3] = (byte) (nboxes & 255);
        // Box b puts face 0 in texel 8+b, faces 1 to 3 in texels 11+b, 14+b and 17+b, and zeroes
        // texel 20+b; three boxes fill all fifteen texels.
        for (int box = 0; box < nboxes; box++) {
            Integer[] sl = box < slots.length ? slots[box] : null;
            put16(h, 8 + box, sl != null ? sl[0] : null);
            // The bone comes from the slot when it has faces, else from parts; a box beyond both,
            // like the helmet's second, gets bone 0.
            int part = sl != null ? sl[4] : box < parts.length ? parts[box] : 0;
            h[at(8 + box) + 2] = (byte) (part & 255);
            put16(h, 11 + box, sl != null ? sl[1] : null);
            put16(h, 14 + box, sl != null ? sl[2] : null);
            put16(h, 17 + box, sl != null ? sl[3] : null);
            int b = at(20 + box);
            h[b + 3] = 0;
            h[b + 2] = 0;
            h[b + 1] = 0;
            h[b] = 0;
        }
        return h;
    }

    private static int at(int texel) {
        // Byte offset of a shared texel inside a header array, e.g. texel 11 is byte 12.
        return (texel - HEADER_FROM) * 4;
    }

    /** Writes k as two bytes into the texel, or 0xFFFF when absent. */
    private static void put16(byte[] h, int texel, Integer k) {
        int o = at(texel);
        if (k == null) { h[o] = (byte) 0xFF; h[o + 1] = (byte) 0xFF; }
        else {
            // High byte then low byte, keeping only 16 bits: 300 gives 1, 44.
            h[o] = (byte) (k / 256 % 256);
            h[o + 1] = (byte) (k % 256);
        }
    }

    private static int ceilDiv(int a, int b) {
        // Rounded-up division for non-negative a and positive b: 100 over 64 gives 2, and 0 gives
        // 0.
        return (a + b - 1) / b;
    }

    private static int powerOfTwoAtLeast(int n) {
        // Smallest power of two not below n: 96 gives 128, and 1 or less gives 1.
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    private static boolean contains(int[] list, int value) {
        for (int x : list) if (x == value) return true;
        return false;
    }

    /** Rounds the exact binary value of x to six decimals and parses it back. */
    private static double fixed6(double x) {
        // A tiny negative such as -1e-9 comes back as -0.0.
        return Double.parseDouble(toFixed(x, 6));
    }

    /** Renders the exact binary value of x with the given decimals, rounding half up. */
    static String toFixed(double x, int digits) {
        // Rounding the magnitude then adding the sign rounds ties away from zero both ways; -0.0
        // fails x < 0 and prints unsigned.
        String body = new BigDecimal(Math.abs(x))
                .setScale(digits, RoundingMode.HALF_UP).toPlainString();
        return x < 0 ? "-" + body : body;
    }

    /** Encodes RGBA8 pixels as a PNG. */
    static byte[] png(int width, int height, byte[] rgba) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++)
            argb[i] = (rgba[i * 4 + 3] & 255) << 24 | (rgba[i * 4] & 255) << 16
                    | (rgba[i * 4 + 1] & 255) << 8 | (rgba[i * 4 + 2] & 255);
        image.setRGB(0, 0, width, height, argb, 0, width);
        var out = new ByteArrayOutputStream();
        // A write failure is rethrown as UncheckedIOException.
        try { Images.write(image, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
