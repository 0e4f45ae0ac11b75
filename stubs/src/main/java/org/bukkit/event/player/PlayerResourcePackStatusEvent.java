// Stand-in for Bukkit's PlayerResourcePackStatusEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for Bukkit's PlayerResourcePackStatusEvent: a player's game reports how a pack it was sent is doing. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status status) {
        super(who);
        this.id = id;
        this.status = status;
    }

    /** The id of the pack the status is about. */
    public UUID getID() { return id; }

    public Status getStatus() { return status; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Stand-in for Bukkit's PlayerResourcePackStatusEvent.Status. */
    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED }
}
