// Stand-in for Bukkit's ShapelessRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's ShapelessRecipe, the recipe the stand-in's crafting grids match. */
public class ShapelessRecipe extends CraftingRecipe {
    public ShapelessRecipe(NamespacedKey key) { super(key); }
}
