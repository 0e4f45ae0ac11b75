// Stand-in for Bukkit's InventoryView (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryView: the screen a player has open. */
public interface InventoryView {
    Inventory getTopInventory();

    /** Stand-in for Bukkit's InventoryView.Property: the bars a screen draws. */
    enum Property { BURN_TIME, TICKS_FOR_CURRENT_FUEL, COOK_TIME, TICKS_FOR_CURRENT_SMELTING, BREW_TIME, FUEL_TIME }
}
