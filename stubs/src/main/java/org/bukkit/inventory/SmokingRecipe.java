// Stand-in for Bukkit's SmokingRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's SmokingRecipe. */
public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {
    public SmokingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        super(key, result, input, experience, cookingTime);
    }
}
