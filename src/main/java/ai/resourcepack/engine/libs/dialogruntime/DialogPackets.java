package ai.resourcepack.engine.libs.dialogruntime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Dialogs as the game takes them: whether it reads a dialog's JSON at all, and showing one to a
 * player through the server's own dialog packet.
 */
public final class DialogPackets {

    /** The dialog types the game knows, each with the keys it needs besides its title. */
    private static final Map<String, List<String>> TYPES = Map.of(
            "notice", List.of(),
            "confirmation", List.of("yes", "no"),
            "multi_action", List.of("actions"),
            "server_links", List.of(),
            "dialog_list", List.of("dialogs"));

    private DialogPackets() {
    }

    /**
     * Why the game would not read this dialog, or null when it would: it must be a JSON object of
     * a known type with a title and what that type needs (a multi-action dialog at least one action).
     */
    public static String refusal(final String json) {
        final JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            return "not JSON: " + e.getMessage();
        }
        if (!parsed.isJsonObject()) return "not a JSON object";
        final JsonObject dialog = parsed.getAsJsonObject();
        final String type = dialog.get("type") != null && dialog.get("type").isJsonPrimitive()
                ? dialog.get("type").getAsString() : "";
        final List<String> needs = TYPES.get(type.startsWith("minecraft:") ? type.substring(10) : type);
        if (needs == null) return type.isEmpty() ? "it has no type" : "there is no dialog type " + type;
        if (!dialog.has("title")) return "it has no title";
        for (final String key : needs) {
            final JsonElement value = dialog.get(key);
            if (value == null || value.isJsonArray() && value.getAsJsonArray().isEmpty()) {
                return "a " + type + " dialog needs " + key;
            }
        }
        return null;
    }

    /**
     * Shows the dialog through the server's own packet: the game's dialog read from the JSON with
     * the server's registries, sent on the player's connection.
     *
     * @return false where the server has no such packet or did not read the dialog
     */
    public static boolean show(final Player player, final String json) {
        try {
            final Class<?> ops = Class.forName("com.mojang.serialization.DynamicOps");
            final Class<?> holder = Class.forName("net.minecraft.core.Holder");
            final Object handle = player.getClass().getMethod("getHandle").invoke(player);
            final Object server = Class.forName("net.minecraft.server.MinecraftServer").getMethod("getServer").invoke(null);
            final Object registries = Class.forName("net.minecraft.core.HolderLookup$Provider")
                    .getMethod("createSerializationContext", ops)
                    .invoke(server.getClass().getMethod("registryAccess").invoke(server),
                            Class.forName("com.mojang.serialization.JsonOps").getField("INSTANCE").get(null));
            final Object codec = Class.forName("net.minecraft.server.dialog.Dialog").getField("DIRECT_CODEC").get(null);
            final Object read = Class.forName("com.mojang.serialization.Decoder").getMethod("parse", ops, Object.class)
                    .invoke(codec, registries, JsonParser.parseString(json));
            final Object dialog = Class.forName("com.mojang.serialization.DataResult").getMethod("getOrThrow").invoke(read);
            final Object packet = Class.forName("net.minecraft.network.protocol.common.ClientboundShowDialogPacket")
                    .getConstructor(holder).newInstance(holder.getMethod("direct", Object.class).invoke(null, dialog));
            final Object connection = handle.getClass().getField("connection").get(handle);
            connection.getClass().getMethod("send", Class.forName("net.minecraft.network.protocol.Packet"))
                    .invoke(connection, packet);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return false;
        }
    }
}
