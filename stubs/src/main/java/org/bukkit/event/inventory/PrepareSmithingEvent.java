// Stand-in for Bukkit's PrepareSmithingEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.SmithingInventory;

/** Stand-in for Bukkit's PrepareSmithingEvent. */
public class PrepareSmithingEvent extends PrepareInventoryResultEvent {
    public PrepareSmithingEvent(SmithingInventory inventory, ItemStack result) { super(inventory, result); }

    @Override
    public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }
}
