package ai.resourcepack.engine.libs.common.quick;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * A {@link Player} proxy standing in for someone who is not online.
 *
 * <p>It answers with the given id and name, reports itself offline and without
 * permissions, forwards other methods that {@link OfflinePlayer} has to the offline
 * player, and returns an empty value for everything else.</p>
 */
public interface StandIn {

    OfflinePlayer offline();

    /**
     * The player to hand PlaceholderAPI: the offline player underneath a stand-in,
     * or the viewer itself.
     */
    static OfflinePlayer forPlaceholders(final Player viewer) {
        // A real player is passed on as it is, since Player extends OfflinePlayer.
        return viewer instanceof StandIn s ? s.offline() : viewer;
    }

    static Player of(final UUID id, final String name) {
        // Looked up once; every forwarded call goes to this same object.
        final OfflinePlayer offline = Bukkit.getOfflinePlayer(id);
        return (Player) Proxy.newProxyInstance(
                StandIn.class.getClassLoader(),
                new Class<?>[]{Player.class, StandIn.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "offline" -> offline;
                    case "getUniqueId" -> id;
                    // Same-named methods with other return types get null.
                    case "getName", "getDisplayName", "getPlayerListName" ->
                            method.getReturnType() == String.class ? name : null;
                    // getPlayer yields null, so no online player is ever reached through this
                    // proxy.
                    case "isOnline", "hasPermission", "isPermissionSet", "getPlayer" ->
                            method.getReturnType() == boolean.class ? false : null;
                    case "isOp" -> offline.isOp();
                    case "getServer" -> Bukkit.getServer();
                    // Equality is by identity, so two proxies for one id differ, though their hash
                    // codes match.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> id.hashCode();
                    case "toString" -> "StandIn{" + name + "}";
                    default -> {
                        final Method offlineMethod = offlineMethod(method);
                        if (offlineMethod != null) {
                            try {
                                // If the forwarded call throws, the caller gets the zero value
                                // instead of the exception.
                                yield offlineMethod.invoke(offline, args);
                            } catch (final ReflectiveOperationException | RuntimeException ignored) {
                                yield nothing(method.getReturnType());
                            }
                        }
                        // A method OfflinePlayer does not have.
                        yield nothing(method.getReturnType());
                    }
                }
        );
    }

    /**
     * The {@link OfflinePlayer} method with the same name and parameters, or null if there is none.
     */
    private static Method offlineMethod(final Method method) {
        try {
            return OfflinePlayer.class.getMethod(method.getName(), method.getParameterTypes());
        } catch (final NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * The zero value of a primitive type, or null for reference types and void.
     */
    private static Object nothing(final Class<?> type) {
        // A proxy handler returning null for a primitive return type makes the call throw
        // NullPointerException, so primitives get zero values.
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return (char) 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        // The only primitive left at this point is int.
        return 0;
    }
}
