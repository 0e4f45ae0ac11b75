package ai.resourcepack.engine.core.vfx;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Display;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/** Paper-specific helpers for VFX display entities. */
final class VfxDisplays {

    private VfxDisplays() {
    }

    /** A paper item showing {@code nsKey}'s item model at the given growth level. */
    static ItemStack item(String nsKey, int customModelData) {
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        // Without item meta, plain paper is returned, with neither model nor growth level set.
        if (meta == null) return stack;
        NamespacedKey key = NamespacedKey.fromString(nsKey);
        // An unparseable key keeps paper's default model, but the level below is still written.
        if (key != null) meta.setItemModel(key);
        CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
        // The level travels as custom-model-data float 0, which the generated items definition
        // range-dispatches on.
        cmd.setFloats(List.of((float) customModelData));
        meta.setCustomModelDataComponent(cmd);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Lets the client interpolate the display's next teleport over {@code ticks} ticks. */
    static void glide(Display display, int ticks) {
        display.setTeleportDuration(ticks);
    }
}
