package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's CookingRecipe: a key and the input it cooks. */
public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe, Keyed {
    private final NamespacedKey key;
    private final RecipeChoice input;

    protected CookingRecipe(NamespacedKey key, RecipeChoice input) {
        this.key = key;
        this.input = input;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public RecipeChoice getInputChoice() { return input; }
}
