package ai.resourcepack.engine.core.emote;

import ai.resourcepack.engine.core.model.DisplayLatency;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** What every display-bone performer shares: the length of a pose's glide, and the items that draw the bones. */
public final class EmoteDirector {

    /** Interpolation of a pose written every tick: one tick longer than that, so that poses run into each other. */
    public static final int INTERPOLATION_TICKS = DisplayLatency.glideTicks(1);

    private EmoteDirector() {
    }

    /** A paper drawn by the bone's item model ({@link EmoteStore#boneItemId}). */
    public static ItemStack boneItem(String itemId) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        NamespacedKey model = NamespacedKey.fromString(itemId);
        if (meta != null && model != null) {
            meta.setItemModel(model);
            item.setItemMeta(meta);
        }
        return item;
    }
}
