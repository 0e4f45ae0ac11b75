// Stand-in for Bukkit's PrepareAnvilEvent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's PrepareAnvilEvent. */
public class PrepareAnvilEvent extends PrepareInventoryResultEvent {
    public PrepareAnvilEvent(AnvilInventory inventory, ItemStack result) { super(inventory, result); }

    @Override
    public AnvilInventory getInventory() { return (AnvilInventory) super.getInventory(); }
}
