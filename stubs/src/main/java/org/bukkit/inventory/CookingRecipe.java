// Stand-in for Bukkit's CookingRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's CookingRecipe: a key, the input it cooks, what it gives, the experience and the time. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private final RecipeChoice input;
    private final float experience;
    private final int cookingTime;

    protected CookingRecipe(NamespacedKey key, ItemStack result, RecipeChoice input, float experience, int cookingTime) {
        this.key = key;
        this.result = result;
        this.input = input;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public RecipeChoice getInputChoice() { return input; }

    public ItemStack getResult() { return result.clone(); }

    public float getExperience() { return experience; }

    public int getCookingTime() { return cookingTime; }
}
