// Stand-in for Bukkit's InventoryType (the real API is not served here): only the members RPEngine calls.
package org.bukkit.event.inventory;

/** Stand-in for Bukkit's InventoryType. */
public enum InventoryType {
    FURNACE(3), BREWING(5), PLAYER(41);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }

    /** Stand-in for Bukkit's InventoryType.SlotType. */
    public enum SlotType {
        RESULT
    }
}
