// Stand-in for Bukkit's RecipeChoice (the real API is not served here): only the members RPEngine calls.
package org.bukkit.inventory;

import java.util.function.Predicate;

/** Stand-in for Bukkit's RecipeChoice: which items a recipe takes in a slot. */
public interface RecipeChoice extends Predicate<ItemStack> {

    /** Stand-in for Bukkit's RecipeChoice.MaterialChoice: any item of these materials. */
    final class MaterialChoice implements RecipeChoice {
        private final java.util.List<org.bukkit.Material> choices;

        public MaterialChoice(org.bukkit.Material... choices) { this.choices = java.util.List.of(choices); }

        @Override
        public boolean test(ItemStack item) { return item != null && choices.contains(item.getType()); }
    }
}
