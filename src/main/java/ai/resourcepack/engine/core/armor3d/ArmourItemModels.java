package ai.resourcepack.engine.core.armor3d;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Sets an item model on an item's meta.
 *
 * <p>{@code NamespacedKey.fromString} returns null for anything that is not a
 * resource location, so the model is applied only when the id is valid and the
 * item stays unmodelled otherwise.
 */
final class ArmourItemModels {

    private ArmourItemModels() {
    }

    static void name(ItemMeta meta, String itemModel) {
        // "rpai:helmet" sets that model. A string that is not a valid resource location gives
        // null, and the meta is left unchanged.
        NamespacedKey key = NamespacedKey.fromString(itemModel);
        if (key != null) {
            meta.setItemModel(key);
        }
    }
}
