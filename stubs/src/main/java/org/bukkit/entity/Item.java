// Stand-in for Bukkit's Item (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's Item: a dropped item lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
