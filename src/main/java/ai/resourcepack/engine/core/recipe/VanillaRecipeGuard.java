/*
 * Keeps engine items out of vanilla recipes across crafting, cooking, stonecutting, smithing and
 * anvils. An input counts as a substitute when it is an engine item whose info does not allow
 * vanilla recipes and its id differs from the result's id. Such uses clear the shown result or
 * cancel the event. Cooking and stonecutting still go through when a non-minecraft recipe for the
 * same result accepts the input. The volatile allowAll flag turns every check off, including the
 * one CrafterGuard makes through allowsAll.
 */
package ai.resourcepack.engine.core.recipe;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ItemInfo;
import ai.resourcepack.engine.api.Items;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.StonecutterInventory;
import org.bukkit.inventory.StonecuttingRecipe;

final class VanillaRecipeGuard implements Listener {

    private final Items items;

    private volatile boolean allowAll;

    VanillaRecipeGuard(Items items) {
        this.items = items;
    }

    void allowAll(boolean allowAll) {
        this.allowAll = allowAll;
    }

    boolean allowsAll() {
        return allowAll;
    }

    Optional<ContentId> idOf(ItemStack stack) {
        return stack == null ? Optional.empty() : items.idOf(stack);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (allowAll) {
            return;
        }
        Recipe recipe = event.getRecipe();
        // Repairs are checked whatever their recipe; other crafts are checked only when the recipe
        // is vanilla.
        if (!event.isRepair() && !isVanilla(recipe)) {
            return;
        }
        ItemStack result = event.getInventory().getResult();
        if (result == null || result.getType().isAir()) {
            return;
        }
        Optional<ContentId> made = items.idOf(result);
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (substitutes(ingredient, made)) {
                // An empty result slot leaves nothing to take.
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCook(BlockCookEvent event) {
        if (allowAll || !substitutes(event.getSource(), items.idOf(event.getResult()))) {
            return;
        }
        // A non-vanilla cooking recipe that accepts this input may produce the result
        for (Recipe recipe : Bukkit.getRecipesFor(event.getResult())) {
            if (recipe instanceof CookingRecipe cooking
                    && !isVanilla(recipe) && cooking.getInputChoice().test(event.getSource())) {
                return;
            }
        }
        // No such recipe exists, so the vanilla cook is stopped.
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStonecut(InventoryClickEvent event) {
        if (allowAll) {
            return;
        }
        if (event.getSlotType() != InventoryType.SlotType.RESULT
                || !(event.getClickedInventory() instanceof StonecutterInventory)) {
            return;
        }
        // Slot 0 of the stonecutter inventory holds the input.
        ItemStack input = event.getClickedInventory().getItem(0);
        ItemStack result = event.getCurrentItem();
        if (result == null || result.getType().isAir()
                || !substitutes(input, items.idOf(result))) {
            return;
        }
        // This is the same exemption as for cooking: a non-vanilla stonecutting recipe that
        // accepts the input keeps the click.
        for (Recipe recipe : Bukkit.getRecipesFor(result)) {
            if (recipe instanceof StonecuttingRecipe stonecut
                    && !isVanilla(recipe) && stonecut.getInputChoice().test(input)) {
                return;
            }
        }
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        if (allowAll || !isVanilla(event.getInventory().getRecipe())) {
            return;
        }
        ItemStack result = event.getResult();
        if (result == null || result.getType().isAir()) {
            return;
        }
        Optional<ContentId> made = items.idOf(result);
        // Every slot of the smithing inventory is tested.
        for (ItemStack input : event.getInventory().getContents()) {
            if (substitutes(input, made)) {
                event.setResult(null);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (allowAll) {
            return;
        }
        ItemStack left = event.getInventory().getItem(0);
        ItemStack right = event.getInventory().getItem(1);
        // Only the right-hand item is judged, so a refused item on the left with an allowed one on
        // the right passes.
        if (!refused(right)) {
            return;
        }
        // Combining two items of the same id stays allowed
        Optional<ContentId> rightId = items.idOf(right);
        if (left != null && rightId.isPresent() && rightId.equals(items.idOf(left))) {
            return;
        }
        event.setResult(null);
    }

    // True for engine items that do not opt into vanilla recipes
    private boolean refused(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        // An item with an id but no info counts as refused, since the flag defaults to false. An
        // item with no id is never refused.
        return items.idOf(stack)
                .map(id -> !items.info(id).map(ItemInfo::vanillaRecipes).orElse(false))
                .orElse(false);
    }

    /**
     * An empty made, as for a plain vanilla result, makes every refused input a substitute. An
     * input carrying the result's own id never is.
     */
    boolean substitutes(ItemStack input, Optional<ContentId> made) {
        return refused(input) && !items.idOf(input).equals(made);
    }

    /**
     * Only Keyed recipes in the minecraft namespace count, and a null recipe is not vanilla.
     */
    static boolean isVanilla(Recipe recipe) {
        return recipe instanceof Keyed keyed && "minecraft".equals(keyed.getKey().getNamespace());
    }
}
