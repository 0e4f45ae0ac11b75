// Stand-in for Bukkit's StonecuttingRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's StonecuttingRecipe: a key and the input it cuts. */
public class StonecuttingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final RecipeChoice input;

    public StonecuttingRecipe(NamespacedKey key, RecipeChoice input) {
        this.key = key;
        this.input = input;
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public RecipeChoice getInputChoice() { return input; }
}
