package ai.resourcepack.engine.libs.dialogruntime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The pack files dialogs lay out their text with: the {@code minecraft:dialog_space} font, whose
 * glyphs are spaces of one power of two each, forwards from U+E000 (1 to 256 pixels) and backwards
 * from U+E010. A label of these alone shows nothing, and icons are padded to their room with them.
 * They sit in an overlay that only games with dialogs read.
 */
public final class DialogHiddenButton {

    /** A folder of the pack that games of these pack formats read. */
    public record Overlay(String directory, int minFormat, int maxFormat) {
    }

    private static final String DIRECTORY = "rpengine_dialogs";
    /** Dialogs came with Minecraft 1.21.6, resource pack format 63. */
    private static final int FIRST_FORMAT = 63;
    /** Raised whenever the files change, so that the newest copy wins where two are offered. */
    private static final int REVISION = 1;
    private static final int FORWARD = 0xE000;
    private static final int BACK = 0xE010;
    private static final int STEPS = 9;

    private DialogHiddenButton() {
    }

    /** The overlays the files are in. */
    public static List<Overlay> overlays() {
        return List.of(new Overlay(DIRECTORY, FIRST_FORMAT, Integer.MAX_VALUE));
    }

    /** The files, by their path in the pack. */
    public static Map<String, byte[]> files() {
        final JsonObject advances = new JsonObject();
        for (int step = 0; step < STEPS; step++) {
            advances.addProperty(String.valueOf((char) (FORWARD + step)), 1 << step);
            advances.addProperty(String.valueOf((char) (BACK + step)), -(1 << step));
        }
        final JsonObject spaces = new JsonObject();
        spaces.addProperty("type", "space");
        spaces.add("advances", advances);
        final JsonArray providers = new JsonArray();
        providers.add(spaces);
        final JsonObject font = new JsonObject();
        font.addProperty(DialogShaderRevision.KEY, REVISION);
        font.add("providers", providers);
        return Map.of(DIRECTORY + "/assets/minecraft/font/dialog_space.json",
                font.toString().getBytes(StandardCharsets.UTF_8));
    }
}
