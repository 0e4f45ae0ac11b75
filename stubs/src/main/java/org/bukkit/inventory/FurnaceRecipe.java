// Stand-in for Bukkit's FurnaceRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's FurnaceRecipe. */
public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
