/*
 * Fills in the parts of an engine item being crafted from the ingredients in the crafting grid,
 * then replaces the shown result with the assembled item.
 */
package ai.resourcepack.engine.core.recipe;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ItemInfo;
import ai.resourcepack.engine.api.Items;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.ItemStack;

final class PartAssembly implements Listener {

    private final Items items;

    PartAssembly(Items items) {
        this.items = items;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        ItemStack result = event.getInventory().getResult();
        if (result == null || result.getType().isAir()) {
            return;
        }
        ItemInfo made = items.idOf(result).flatMap(items::info).orElse(null);
        if (made == null || made.parts().isEmpty()) {
            return;
        }
        Map<String, ContentId> filled = new LinkedHashMap<>();
        // Each ingredient fills at most one slot: the first still-empty one, in the parts map's
        // order, whose list holds its id. For example, parts {blade:[a], handle:[b,c]} and a grid
        // b, a, c give handle=b and blade=a, and c is left unused.
        ingredients:
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            ContentId part = ingredient == null ? null : items.idOf(ingredient).orElse(null);
            if (part == null) {
                continue;
            }
            for (Map.Entry<String, List<ContentId>> slot : made.parts().entrySet()) {
                if (!filled.containsKey(slot.getKey()) && slot.getValue().contains(part)) {
                    filled.put(slot.getKey(), part);
                    continue ingredients;
                }
            }
        }
        // With no matching ingredient, the plain result stays.
        if (filled.isEmpty()) {
            return;
        }
        // If withParts yields nothing, the unassembled result is kept.
        items.withParts(result, filled)
                .ifPresent(assembled -> event.getInventory().setResult(assembled));
    }
}
