// Stand-in for Bukkit's CraftingRecipe (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's CraftingRecipe: a keyed recipe of a crafting grid. */
public abstract class CraftingRecipe implements Recipe, Keyed {
    private final NamespacedKey key;

    protected CraftingRecipe(NamespacedKey key) { this.key = key; }

    @Override
    public NamespacedKey getKey() { return key; }
}
