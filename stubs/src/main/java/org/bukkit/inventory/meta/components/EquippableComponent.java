// Stand-in for Bukkit's EquippableComponent (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory.meta.components;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;

/** Stand-in for Bukkit's EquippableComponent (served by standin.Things: what is set is what is stored). */
public interface EquippableComponent {
    void setSlot(EquipmentSlot slot);

    void setModel(NamespacedKey model);
}
