package ai.resourcepack.engine.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory a dialog shows, held live by the plugin rather than stored.
 *
 * <p>
 * Every call is keyed to the player who is looking at this inventory.
 */
public interface DialogContainer {

    /** The inventory this player is looking at. */
    Inventory inventory(Player viewer);

    /** Whether this player may take this stack out. Allowed by default. */
    default boolean mayTake(Player viewer, int slot, ItemStack stack) {
        // By default every slot lets items out. Override to lock slots per viewer.
        return true;
    }

    /** Whether this player may put this stack in. Allowed by default. */
    default boolean mayPlace(Player viewer, int slot, ItemStack stack) {
        // By default every slot accepts any stack, whatever the slot index.
        return true;
    }

    /** Called when this player's contents changed. Does nothing by default. */
    default void changed(Player viewer) {
    }

}
