package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired just before a dialog is shown to a player. A
 * {@linkplain #setCancelled(boolean) cancelled} open never reaches the
 * player.
 *
 * @see DialogClickEvent
 */
public final class DialogOpenEvent extends PlayerEvent implements Cancellable {

    /** The handler list. */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The dialog about to open. */
    private final ContentId dialog;

    /** The raw answers carried along. */
    private final Map<String, String> values;

    /** Whether this open is a follow-up. */
    private final boolean followed;

    /** Whether the action is cancelled. */
    private boolean cancelled;

    /**
     * Constructs an event.
     *
     * @param player   the opening player
     * @param dialog   the dialog about to open
     * @param values   the raw answers carried along
     * @param followed whether this open is a follow-up
     */
    public DialogOpenEvent(final Player player, final ContentId dialog, final Map<String, String> values,
            final boolean followed) {
        // PlayerEvent keeps the player; getPlayer() returns it.
        super(player);
        this.dialog = dialog;
        // A null map becomes an empty map. The copy is unmodifiable and rejects null keys or
        // values with NullPointerException, so the caller's map can change later without affecting
        // the event.
        this.values = values == null ? Map.of() : Map.copyOf(values);
        // Recorded only; nothing in this class acts on it.
        this.followed = followed;
    }

    /**
     * Gets the dialog about to open.
     *
     * @return the dialog id
     */
    public ContentId dialog() {
        return this.dialog;
    }

    /**
     * Gets the raw answers carried along.
     *
     * @return an unmodifiable copy
     */
    public Map<String, String> values() {
        return this.values;
    }

    /**
     * Gets whether this open is a follow-up.
     *
     * @return <code>true</code> for a follow-up open
     */
    public boolean followed() {
        return this.followed;
    }

    /**
     * Gets whether the action is cancelled.
     *
     * @return {@code true} when cancelled
     */
    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Sets whether the action is cancelled.
     *
     * @param cancelled {@code true} to cancel
     */
    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Gets the handler list.
     *
     * @return the handlers
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Gets the handler list.
     *
     * @return the handlers
     */
    public static HandlerList getHandlerList() {
        // Must be static and return the same list as getHandlers(). Bukkit looks up this method by
        // name when listeners for this event are registered.
        return HANDLERS;
    }

}
