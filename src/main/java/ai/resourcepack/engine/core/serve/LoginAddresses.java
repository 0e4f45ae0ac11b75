package ai.resourcepack.engine.core.serve;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Records the address each player joined through, as {@code host:port}. */
public final class LoginAddresses implements Listener, Function<UUID, String> {
    /**
     * {@code Player#getVirtualHost}, looked up reflectively; {@code null} when the running server
     * does not have it, in which case the hostname recorded on login ({@link #recorded}) is the only source.
     */
    private static final Method VIRTUAL_HOST = virtualHostMethod();

    /** Hostnames from {@link PlayerLoginEvent#getHostname()}, {@link #normalize normalised}, by player. */
    private final Map<UUID, String> recorded = new ConcurrentHashMap<>();

    /** Looks up an online player by id, for players with no recorded hostname. */
    private final Function<UUID, Player> online;

    /** This server's own port, the fallback for a hostname line that carries none. */
    private final int serverPort;

    public LoginAddresses(Function<UUID, Player> online, int serverPort) {
        this.online = online;
        this.serverPort = serverPort;
    }

    /**
     * Whether the running server lacks {@code Player#getVirtualHost}, so the
     * {@link PlayerLoginEvent#getHostname()} recorded on login is the only source.
     */
    public static boolean needsLoginEvent() {
        return VIRTUAL_HOST == null;
    }

    @Override
    public String apply(UUID player) {
        String recorded = this.recorded.get(player);
        if (recorded != null) return recorded;
        if (VIRTUAL_HOST == null) return null;
        Player online = this.online.apply(player);
        if (online == null) return null;
        try {
            Object result = VIRTUAL_HOST.invoke(online);
            if (!(result instanceof InetSocketAddress address)) return null;
            return normalize("[" + address.getHostString() + "]:" + address.getPort(), serverPort);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Runs at {@code MONITOR}, after other listeners have handled the login. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        String address = normalize(event.getHostname(), serverPort);
        if (address != null) recorded.put(event.getPlayer().getUniqueId(), address);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        recorded.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Reduces a hostname line to {@code host:port} (IPv6 literals bracketed, trailing dots dropped).
     * A missing or invalid port is replaced by {@code defaultPort}. {@code null} for blank input.
     */
    static String normalize(String sent, int defaultPort) {
        if (sent == null) return null;
        String address = sent;
        // only the part before the first NUL is the host
        int nul = address.indexOf('\u0000');
        if (nul >= 0) address = address.substring(0, nul);
        address = address.trim();
        if (address.isEmpty()) return null;
        String host;
        int port = defaultPort;
        if (address.startsWith("[")) {                                    // [v6] or [v6]:port
            int close = address.indexOf(']');
            if (close < 0) return null;
            host = address.substring(1, close);
            if (address.length() > close + 2 && address.charAt(close + 1) == ':')
                port = parsePort(address.substring(close + 2), defaultPort);
        } else if (address.indexOf(':') != address.lastIndexOf(':')) {   // 2+ colons: a bare IPv6
            host = address;
        } else {
            int colon = address.lastIndexOf(':');                        // one colon: host:port (or a bare host)
            host = colon < 0 ? address : address.substring(0, colon);
            if (colon >= 0) port = parsePort(address.substring(colon + 1), defaultPort);
        }
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty()) return null;
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }

    private static int parsePort(String text, int fallback) {
        try {
            int port = Integer.parseInt(text.trim());
            return port > 0 && port < 65536 ? port : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Method virtualHostMethod() {
        try {
            return Player.class.getMethod("getVirtualHost");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
