package ai.resourcepack.engine.core.recipe;

import ai.resourcepack.engine.api.Items;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps custom items out of the vanilla recipes that would take them for their base material, and
 * fits the parts a crafted item is made from.
 */
public final class RecipeGuards {

    private RecipeGuards() {
    }

    /** Creates the guards over the items and registers them with the server. */
    public static void register(Plugin plugin, Items items) {
        PluginManager manager = plugin.getServer().getPluginManager();
        VanillaRecipeGuard guard = new VanillaRecipeGuard(items);
        manager.registerEvents(guard, plugin);
        manager.registerEvents(new PartAssembly(items), plugin);
        // The crafter block came with 1.21; an older server has no event to listen for.
        try {
            Class.forName("org.bukkit.event.block.CrafterCraftEvent");
            manager.registerEvents(new CrafterGuard(guard), plugin);
        } catch (ClassNotFoundException olderServer) {
            // Only the crafting grids, furnaces, stonecutters, smithing tables and anvils are guarded there.
        }
    }
}
