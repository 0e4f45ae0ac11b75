// Stand-in for Bukkit's AsyncPlayerPreLoginEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's AsyncPlayerPreLoginEvent: a player is about to log in, off the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public UUID getUniqueId() { return uniqueId; }

    public Result getLoginResult() { return result; }

    public void setLoginResult(Result result) { this.result = result; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Stand-in for the outcome of a pre-login. */
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
