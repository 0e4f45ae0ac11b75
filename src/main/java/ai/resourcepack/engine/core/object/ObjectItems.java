package ai.resourcepack.engine.core.object;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Display;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Builds the custom item a 3D object is drawn with. */
public final class ObjectItems {

    /** Sets how many ticks the display takes to glide to a new position. */
    static void glide(Display display, int ticks) {
        display.setTeleportDuration(ticks);
    }

    /**
     * Paper is only the base item; what is drawn comes from the item model key.
     */
    public ItemStack item(String model, int color) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        // Without meta, plain untinted paper is returned.
        if (meta == null) {
            return item;
        }
        // fromString returns null for an invalid key, and then no item model is set.
        NamespacedKey key = NamespacedKey.fromString(model);
        if (key != null) {
            meta.setItemModel(key);
        }
        // The colour reaches the model as its custom model data tint.
        CustomModelDataComponent data = meta.getCustomModelDataComponent();
        // Only the low 24 bits are kept, because fromRGB accepts RGB values only, so any alpha
        // byte is dropped.
        data.setColors(List.of(Color.fromRGB(color & 0xffffff)));
        meta.setCustomModelDataComponent(data);
        item.setItemMeta(meta);
        return item;
    }
}
