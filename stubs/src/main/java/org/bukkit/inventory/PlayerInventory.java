// Stand-in for Bukkit's PlayerInventory (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's PlayerInventory. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setItemInMainHand(ItemStack item);
}
