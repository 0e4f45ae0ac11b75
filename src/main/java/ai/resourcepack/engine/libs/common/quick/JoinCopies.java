package ai.resourcepack.engine.libs.common.quick;

import ai.resourcepack.engine.libs.dialogruntime.DialogPackets;

import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Gives each joining player their own copies of the quick-action dialogs: the dialogs the server
 * sends a player as they join (the registry data of the configuration phase) carry that player's
 * copies in place of the launchers the datapack holds.
 *
 * <p>It needs Paper's hook into new connections and the game's own classes; a player it has no
 * copies for, or whose copies cannot be put in, gets the launchers.</p>
 */
public final class JoinCopies {

    /** The name of the handler in each connection's pipeline. */
    private static final String HANDLER = "rpengine_quick_copies";

    /** Each player's copies: the dialog JSON by launcher id. */
    private final Map<UUID, Map<String, String>> copies = new ConcurrentHashMap<>();
    private final Runnable unhook;

    private JoinCopies(final Runnable unhook) {
        this.unhook = unhook;
    }

    /**
     * Hooks into the server's new connections.
     *
     * @return null where the server cannot give each player their own dialogs
     */
    public static JoinCopies install(final Plugin plugin) {
        try {
            Class.forName("net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket");
            Class.forName("net.minecraft.server.dialog.Dialog");
            final Class<?> holder = Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder");
            final Class<?> listener = Class.forName("io.papermc.paper.network.ChannelInitializeListener");
            final Class<?> keyType = Class.forName("net.kyori.adventure.key.Key");
            final Object key = keyType.getMethod("key", String.class, String.class).invoke(null, "rpengine", "quick_copies");
            final Method remove = holder.getMethod("removeListener", keyType);
            final JoinCopies joined = new JoinCopies(() -> {
                try {
                    remove.invoke(null, key);
                } catch (ReflectiveOperationException ignored) {
                    // The server is stopping; its connections go with it.
                }
            });
            final Object hook = Proxy.newProxyInstance(plugin.getClass().getClassLoader(), new Class<?>[]{listener},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "afterInitChannel" -> joined.watch((Channel) args[0]);
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "RPEngine quick actions";
                    });
            holder.getMethod("addListener", keyType, listener).invoke(null, key, hook);
            return joined;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Keeps a player's copies for their join.
     *
     * @return the copies the game would not read, with the reason, which were left out
     */
    public Map<String, String> put(final UUID player, final Map<String, String> json) {
        final Map<String, String> kept = new LinkedHashMap<>();
        final Map<String, String> refused = new LinkedHashMap<>();
        json.forEach((id, dialog) -> {
            final String why = DialogPackets.refusal(dialog);
            if (why == null) kept.put(id, dialog);
            else refused.put(id, why);
        });
        copies.put(player, Map.copyOf(kept));
        return refused;
    }

    /** Drops a player's copies. */
    public void forget(final UUID player) {
        copies.remove(player);
    }

    /** Unhooks from new connections and drops every copy. */
    public void close() {
        unhook.run();
        copies.clear();
    }

    /** Puts the rewriting into a new connection, ahead of the game's own handler. */
    private Object watch(final Channel channel) {
        try {
            channel.pipeline().addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(final ChannelHandlerContext context, final Object packet, final ChannelPromise promise)
                        throws Exception {
                    super.write(context, rewrite(context, packet), promise);
                }
            });
        } catch (RuntimeException e) {
            // A connection laid out otherwise gets the launchers.
        }
        return null;
    }

    /** The dialog registry data with the player's copies in place of the launchers; any other packet as it is. */
    private Object rewrite(final ChannelHandlerContext context, final Object packet) {
        if (!packet.getClass().getSimpleName().equals("ClientboundRegistryDataPacket")) return packet;
        try {
            final Object[] parts = parts(packet);
            // A registry key prints as ResourceKey[minecraft:root / minecraft:dialog].
            if (!parts[0].toString().endsWith("/ minecraft:dialog]")) return packet;
            final Map<String, String> mine = copies.get(owner(context));
            if (mine == null || mine.isEmpty()) return packet;
            final List<Object> entries = new ArrayList<>();
            for (final Object entry : (List<?>) parts[1]) {
                final Object id = parts(entry)[0];
                final String json = mine.get(id.toString());
                entries.add(json == null ? entry : make(entry.getClass(), id, Optional.of(tag(json))));
            }
            return make(packet.getClass(), parts[0], entries);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return packet;
        }
    }

    /** The player a connection belongs to: the id of the profile its listener serves. */
    private static UUID owner(final ChannelHandlerContext context) throws ReflectiveOperationException {
        final Object connection = context.pipeline().get("packet_handler");
        final Object listener = connection.getClass().getMethod("getPacketListener").invoke(connection);
        for (final Method profile : listener.getClass().getMethods()) {
            if (profile.getParameterCount() > 0 || !profile.getReturnType().getSimpleName().equals("GameProfile")) continue;
            final Object owner = profile.invoke(listener);
            for (final Method id : owner.getClass().getMethods()) {
                if (id.getParameterCount() == 0 && id.getReturnType() == UUID.class) return (UUID) id.invoke(owner);
            }
        }
        return null;
    }

    /** The game's tag for the dialog JSON. */
    private static Object tag(final String json) throws ReflectiveOperationException {
        final Class<?> ops = Class.forName("com.mojang.serialization.DynamicOps");
        return ops.getMethod("convertTo", ops, Object.class).invoke(
                Class.forName("com.mojang.serialization.JsonOps").getField("INSTANCE").get(null),
                Class.forName("net.minecraft.nbt.NbtOps").getField("INSTANCE").get(null),
                JsonParser.parseString(json));
    }

    private static Object[] parts(final Object record) throws ReflectiveOperationException {
        final RecordComponent[] components = record.getClass().getRecordComponents();
        final Object[] parts = new Object[components.length];
        for (int i = 0; i < parts.length; i++) parts[i] = components[i].getAccessor().invoke(record);
        return parts;
    }

    private static Object make(final Class<?> type, final Object... parts) throws ReflectiveOperationException {
        final RecordComponent[] components = type.getRecordComponents();
        final Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < types.length; i++) types[i] = components[i].getType();
        return type.getDeclaredConstructor(types).newInstance(parts);
    }
}
