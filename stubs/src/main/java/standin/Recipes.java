/* Stand-in for the server's recipe book: a few of the game's own furnace, smoker and blast furnace recipes. */
package standin;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.SmokingRecipe;

/**
 * Holds only these six recipes, so any other key or result finds nothing, even where the game has
 * a recipe for it.
 */
final class Recipes {
    /** As the game ships them: key, input, result, experience and cooking time in ticks. */
    static final List<Recipe> VANILLA = List.of(
        new FurnaceRecipe(key("iron_ingot_from_smelting_iron_ore"), new ItemStack(Material.IRON_INGOT), choice(Material.IRON_ORE), 0.7f, 200),
        new FurnaceRecipe(key("iron_ingot_from_smelting_raw_iron"), new ItemStack(Material.IRON_INGOT), choice(Material.RAW_IRON), 0.7f, 200),
        new FurnaceRecipe(key("cooked_beef"), new ItemStack(Material.COOKED_BEEF), choice(Material.BEEF), 0.35f, 200),
        new SmokingRecipe(key("cooked_beef_from_smoking"), new ItemStack(Material.COOKED_BEEF), choice(Material.BEEF), 0.35f, 100),
        new BlastingRecipe(key("iron_ingot_from_blasting_iron_ore"), new ItemStack(Material.IRON_INGOT), choice(Material.IRON_ORE), 0.7f, 100),
        new BlastingRecipe(key("iron_ingot_from_blasting_raw_iron"), new ItemStack(Material.IRON_INGOT), choice(Material.RAW_IRON), 0.7f, 100));

    private Recipes() {}

    private static NamespacedKey key(String name) { return NamespacedKey.minecraft(name); }

    private static RecipeChoice choice(Material material) { return new RecipeChoice.MaterialChoice(material); }

    static Recipe get(NamespacedKey key) {
        for (Recipe recipe : VANILLA) if (((org.bukkit.Keyed) recipe).getKey().equals(key)) return recipe;
        return null;
    }

    static List<Recipe> giving(ItemStack result) {
        return VANILLA.stream().filter(r -> r instanceof org.bukkit.inventory.CookingRecipe<?> c && c.getResult().isSimilar(result)).toList();
    }
}
