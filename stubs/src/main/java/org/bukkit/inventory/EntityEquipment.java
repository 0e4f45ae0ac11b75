// Stand-in for Bukkit's EntityEquipment (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

/** Stand-in for Bukkit's EntityEquipment (served by standin.Things: what is set is what is worn). */
public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    void clear();

    void setItemInMainHand(ItemStack item);

    void setItemInMainHandDropChance(float chance);

    void setItemInOffHand(ItemStack item);

    void setItemInOffHandDropChance(float chance);

    void setHelmet(ItemStack item);

    void setHelmetDropChance(float chance);

    void setChestplate(ItemStack item);

    void setChestplateDropChance(float chance);

    void setLeggings(ItemStack item);

    void setLeggingsDropChance(float chance);

    void setBoots(ItemStack item);

    void setBootsDropChance(float chance);

    ItemStack getItemInMainHand();
}
