package ai.resourcepack.engine.core.entity;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * Items a custom mob wears through the modern item surface: equipment that draws nothing, so the
 * bound model alone is seen, and rig parts tinted through their custom model data colour.
 */
final class MobItems {

    /** The item model that draws nothing. */
    private static final NamespacedKey NOTHING = NamespacedKey.minecraft("air");

    /** A bow the shooter draws unseen. */
    ItemStack hiddenBow() {
        return hidden(new ItemStack(Material.BOW));
    }

    /** A copy of the stack that keeps its item but draws nothing. */
    ItemStack hidden(ItemStack stack) {
        ItemStack out = stack.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        meta.setItemModel(NOTHING);
        out.setItemMeta(meta);
        return out;
    }

    /** A copy of the stack tinted with the colour; a negative colour clears the tint. */
    ItemStack tint(ItemStack stack, int rgb) {
        ItemStack out = stack.clone();
        ItemMeta meta = out.getItemMeta();
        if (meta == null) return out;
        CustomModelDataComponent data = meta.getCustomModelDataComponent();
        data.setColors(rgb < 0 ? List.of() : List.of(Color.fromRGB(rgb & 0xFFFFFF)));
        meta.setCustomModelDataComponent(data);
        out.setItemMeta(meta);
        return out;
    }
}
