package org.bukkit.event.inventory;

/** Stand-in for Bukkit's InventoryType. */
public enum InventoryType {
    ;

    /** Stand-in for Bukkit's InventoryType.SlotType. */
    public enum SlotType {
        RESULT
    }
}
