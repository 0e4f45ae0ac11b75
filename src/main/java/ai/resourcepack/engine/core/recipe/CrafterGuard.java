/*
 * Applies the vanilla recipe guard to crafter blocks. When a vanilla recipe fires in a crafter,
 * the craft is cancelled if any item in the crafter's inventory is a refused engine item other
 * than the one being made.
 */
package ai.resourcepack.engine.core.recipe;

import ai.resourcepack.engine.api.ContentId;

import java.util.Optional;

import org.bukkit.block.BlockState;
import org.bukkit.block.Crafter;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.inventory.ItemStack;

final class CrafterGuard implements Listener {

    private final VanillaRecipeGuard guard;

    CrafterGuard(VanillaRecipeGuard guard) {
        this.guard = guard;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrafterCraft(CrafterCraftEvent event) {
        // There is nothing to do when the guard is switched off or the recipe is outside the
        // minecraft namespace.
        if (guard.allowsAll() || !VanillaRecipeGuard.isVanilla(event.getRecipe())) {
            return;
        }
        BlockState state = event.getBlock().getState();
        if (!(state instanceof Crafter crafter)) {
            return;
        }
        Optional<ContentId> made = guard.idOf(event.getResult());
        for (ItemStack input : crafter.getInventory().getContents()) {
            if (guard.substitutes(input, made)) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
