// Stand-in for Bukkit's ItemMeta (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.EquippableComponent;
import org.bukkit.persistence.PersistentDataHolder;

/** Stand-in for Bukkit's ItemMeta. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    void setItemModel(NamespacedKey key);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent data);

    EquippableComponent getEquippable();

    void setEquippable(EquippableComponent equippable);

    ItemMeta clone();
}
