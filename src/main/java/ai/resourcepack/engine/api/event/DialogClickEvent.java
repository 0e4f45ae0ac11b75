package ai.resourcepack.engine.api.event;

import ai.resourcepack.engine.api.ContentId;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player answers a dialog, before its command runs.
 *
 * @see DialogOpenEvent
 */
public final class DialogClickEvent extends PlayerEvent implements Cancellable {

    /**
     * One static list serves both getHandlers() and getHandlerList(). Bukkit needs the static
     * method to register listeners for this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ContentId dialog;
    private final Map<String, String> values;
    private final String command;

    private boolean cancelled;

    /** @param player the answering player; @param dialog the dialog; @param values the answers; @param command the command to run */
    public DialogClickEvent(final Player player, final ContentId dialog, final Map<String, String> values,
                            final String command) {
        super(player);
        this.dialog = dialog;
        // A null map becomes an empty map. Otherwise the map is an unmodifiable copy, and
        // Map.copyOf throws NullPointerException on any null key or value.
        this.values = values == null ? Map.of() : Map.copyOf(values);
        // Stored as given, without any null or blank check.
        this.command = command;
    }

    /** @return the dialog answered */
    public ContentId dialog() {
        return this.dialog;
    }

    /** @return the answers keyed by input key */
    public Map<String, String> values() {
        return this.values;
    }

    /** @return the command about to run */
    public String command() {
        return this.command;
    }

    /** @return whether the action is cancelled */
    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    /** {@inheritDoc} */
    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** @return the handler list */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return the handler list */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
