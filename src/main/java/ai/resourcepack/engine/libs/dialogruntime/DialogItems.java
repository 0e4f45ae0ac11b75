package ai.resourcepack.engine.libs.dialogruntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Map;

/** The items a dialog shows: its item bodies ({@code "item": {"id": ...}}). */
public final class DialogItems {

    private DialogItems() {
    }

    /**
     * Whether the dialog shows items that differ from player to player: an item whose id holds a
     * {@code {name}} placeholder. Such a dialog cannot be drawn before the player has joined.
     */
    public static boolean perPlayer(final String json) {
        try {
            return perPlayer(JsonParser.parseString(json));
        } catch (JsonParseException e) {
            return false;
        }
    }

    private static boolean perPlayer(final JsonElement element) {
        if (element.isJsonArray()) {
            for (final JsonElement part : element.getAsJsonArray()) {
                if (perPlayer(part)) return true;
            }
            return false;
        }
        if (!element.isJsonObject()) return false;
        final JsonObject object = element.getAsJsonObject();
        final JsonElement item = object.get("item");
        final String id = item == null ? null : item.isJsonPrimitive() ? item.getAsString()
                : item.isJsonObject() && item.getAsJsonObject().get("id") != null
                        && item.getAsJsonObject().get("id").isJsonPrimitive()
                        ? item.getAsJsonObject().get("id").getAsString() : null;
        if (id != null && id.contains("{")) return true;
        for (final Map.Entry<String, JsonElement> part : object.entrySet()) {
            if (perPlayer(part.getValue())) return true;
        }
        return false;
    }
}
