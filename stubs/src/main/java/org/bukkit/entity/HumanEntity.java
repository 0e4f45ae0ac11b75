// Stand-in for Bukkit's HumanEntity (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for Bukkit's HumanEntity. */
public interface HumanEntity extends LivingEntity {
    GameMode getGameMode();

    void setGameMode(GameMode mode);

    PlayerInventory getInventory();

    org.bukkit.inventory.InventoryView openInventory(org.bukkit.inventory.Inventory inventory);

    org.bukkit.inventory.InventoryView getOpenInventory();

    void closeInventory();

    boolean setWindowProperty(org.bukkit.inventory.InventoryView.Property property, int value);

    org.bukkit.inventory.InventoryView openWorkbench(org.bukkit.Location location, boolean force);

    org.bukkit.inventory.InventoryView openEnchanting(org.bukkit.Location location, boolean force);

    boolean isBlocking();
}
