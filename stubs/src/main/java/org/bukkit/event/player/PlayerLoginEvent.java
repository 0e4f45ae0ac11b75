// Stand-in for Bukkit's PlayerLoginEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's PlayerLoginEvent: a player logs in, through the host name their game connected to. */
public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String hostname;

    public PlayerLoginEvent(Player player, String hostname) {
        super(player);
        this.hostname = hostname;
    }

    public String getHostname() { return hostname; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
