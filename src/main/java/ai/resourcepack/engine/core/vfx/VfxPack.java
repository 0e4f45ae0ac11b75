/*
 * Generates resource-pack assets for VFX sprites at build time. files gathers the sprite and
 * palette pairs the recipes use, deduplicated by sprite id. For each pair it paints a PNG per
 * growth level, writes a matching item model, and writes one items definition that picks the level
 * from the item's custom model data. png turns the painter's RGBA bytes into those textures.
 */
package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.core.pack.Images;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Build-time resource-pack asset generation for VFX sprites. */
public final class VfxPack {

    /**
     * Namespace of the generated assets; the asset paths in files hard-code the same string.
     */
    public static final String NAMESPACE = "rpai_vfx";

    private VfxPack() {
    }

    /** Item-model key for a painted sprite. */
    static String itemModel(String sprite, String palette) {
        return NAMESPACE + ":" + VfxPainter.spriteId(sprite, palette);
    }

    /**
     * All virtual-pack files: per used sprite+palette, one painted texture per
     * growth level, its item model (the sprite's model elements, re-textured,
     * with shading turned off where the sprite has none), and an items/
     * definition that range-dispatches on the level. Keys are pack-relative paths.
     */
    public static Map<String, byte[]> files(Collection<VfxRecipe> recipes) {
        VfxData data = VfxData.get();
        // Dedupe by sprite id so each sheet is painted once.
        Map<String, Object[]> wanted = new TreeMap<>();
        for (VfxRecipe recipe : recipes) {
            for (String[] used : recipe.spritesUsed()) {
                // A null palette name stays null, giving an unpalettized sprite id; otherwise the
                // name is resolved against this recipe's palettes.
                String pid = used[1] != null ? VfxPainter.paletteId(used[1], recipe.palettes) : null;
                String id = VfxPainter.spriteId(used[0], pid);
                // The first recipe to use an id wins, so its palettes supply the colour stops
                // later; the TreeMap emits ids in sorted order.
                wanted.putIfAbsent(id, new Object[]{used[0], used[1], recipe});
            }
        }

        Map<String, byte[]> files = new LinkedHashMap<>();
        for (var e : wanted.entrySet()) {
            String id = e.getKey();
            String sprite = (String) e.getValue()[0];
            String palette = (String) e.getValue()[1];
            VfxRecipe recipe = (VfxRecipe) e.getValue()[2];
            VfxData.Sprite info = data.spriteOf(sprite);
            double[][] stops = VfxPainter.paletteStops(palette, recipe.palettes);

            // One texture and one model per growth level k, both named id_k; levelModel and the
            // dispatch below rely on that naming.
            for (int k = 0; k < info.levels(); k++) {
                String tex = id + "_" + k;
                // Animation frames are stacked vertically, so the image is h times frames tall.
                files.put("assets/rpai_vfx/textures/item/" + tex + ".png",
                    png(info.w(), info.h() * info.frames(), VfxPainter.paint(sprite, stops, k)));
                if (info.frames() > 1) {  // animated sheets need an mcmeta
                    files.put("assets/rpai_vfx/textures/item/" + tex + ".png.mcmeta",
                        "{\"animation\":{\"frametime\":2,\"interpolate\":false}}"
                            .getBytes(StandardCharsets.UTF_8));
                }

                JsonObject model = new JsonObject();
                JsonObject textures = new JsonObject();
                textures.addProperty("t", NAMESPACE + ":item/" + tex);
                textures.addProperty("particle", NAMESPACE + ":item/" + tex);
                model.add("textures", textures);
                JsonArray elements = new JsonArray();
                // Elements are deep-copied so setting shade to false does not change the elements
                // VfxData returned.
                for (JsonElement element : data.model(info.model())) {
                    JsonObject copy = element.getAsJsonObject().deepCopy();
                    if (!info.shade()) copy.addProperty("shade", false);
                    elements.add(copy);
                }
                model.add("elements", elements);
                files.put("assets/rpai_vfx/models/item/" + tex + ".json",
                    model.toString().getBytes(StandardCharsets.UTF_8));
            }

            JsonObject definition = new JsonObject();
            // A single-level sprite needs no dispatch, only a plain reference to the level-0
            // model.
            if (info.levels() == 1) {
                definition.add("model", levelModel(id, 0));
            } else {
                JsonObject dispatch = new JsonObject();
                dispatch.addProperty("type", "minecraft:range_dispatch");
                dispatch.addProperty("property", "minecraft:custom_model_data");
                // Reads the first custom-model-data float, the one VfxDisplays.item sets to the
                // level.
                dispatch.addProperty("index", 0);
                JsonArray entries = new JsonArray();
                // Thresholds run from 1 to levels-1, with level 0 as the fallback. With three
                // levels, 0.5 falls back to id_0, 1 selects id_1, and 2 or more selects id_2,
                // since range dispatch takes the highest threshold not above the value.
                for (int i = 0; i < info.levels() - 1; i++) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("threshold", i + 1);
                    entry.add("model", levelModel(id, i + 1));
                    entries.add(entry);
                }
                dispatch.add("entries", entries);
                dispatch.add("fallback", levelModel(id, 0));
                definition.add("model", dispatch);
            }
            files.put("assets/rpai_vfx/items/" + id + ".json",
                definition.toString().getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    private static JsonObject levelModel(String id, int k) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "minecraft:model");
        m.addProperty("model", NAMESPACE + ":item/" + id + "_" + k);
        return m;
    }

    /** RGBA bytes → PNG (alpha preserved). */
    static byte[] png(int width, int height, byte[] rgba) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Expects at least width*height*4 bytes, in R, G, B, A order per pixel.
        int[] argb = new int[width * height];
        // Each byte is masked with 0xFF because Java bytes are signed; bytes 255, 0, 0, 128 become
        // the pixel 0x80FF0000.
        for (int i = 0; i < argb.length; i++)
            argb[i] = (rgba[i * 4 + 3] & 0xFF) << 24 | (rgba[i * 4] & 0xFF) << 16
                | (rgba[i * 4 + 1] & 0xFF) << 8 | (rgba[i * 4 + 2] & 0xFF);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Images.write(image, "png", out);
        } catch (IOException e) {
            // Wrapped as unchecked so callers of files need not handle IOException.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
