// Stand-in for Bukkit's ItemDisplay (the real API is not served here): only the members RPEngine calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's ItemDisplay. */
public interface ItemDisplay extends Display {
    ItemStack getItemStack();

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform transform);

    ItemDisplayTransform getItemDisplayTransform();

    /** Stand-in for Bukkit's ItemDisplay.ItemDisplayTransform. */
    enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND }
}
