package org.bukkit.inventory;

import java.util.function.Predicate;

/** Stand-in for Bukkit's RecipeChoice: which items a recipe takes in a slot. */
public interface RecipeChoice extends Predicate<ItemStack> {
}
