package ai.resourcepack.engine.libs.common.datapack;

import com.google.gson.JsonObject;

/**
 * The {@code pack.mcmeta} of a generated datapack.
 */
public final class DataPackMeta {

    private DataPackMeta() {
    }

    /** The file's text: the description and the data pack format it is written for. */
    public static String mcmeta(final String description, final int format) {
        final JsonObject pack = new JsonObject();
        pack.addProperty("pack_format", format);
        pack.addProperty("description", description);
        final JsonObject meta = new JsonObject();
        meta.add("pack", pack);
        return meta + "\n";
    }
}
