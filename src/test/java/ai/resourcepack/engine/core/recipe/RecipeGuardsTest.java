/*
 * Checks the guard on vanilla crafting with custom items from the items content: one item yields
 * nothing in a vanilla recipe, while one that takes vanilla recipes keeps the result.
 */
package ai.resourcepack.engine.core.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.InventoryBehaviour;

class RecipeGuardsTest {

    @Test
    void aCustomItemInAVanillaGridGivesNoResult(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Player alex = running.server.join("Alex");
            ItemStack ruby = running.server.getServicesManager().load(Items.class).create(ContentId.parse("demo:ruby").orElseThrow()).orElseThrow();
            // Two rubies and a stick fill the diamond sword recipe with rubies where the diamonds
            // go; craft returns null and the player is told the grid shows nothing.
            assertNull(InventoryBehaviour.craft(alex, Material.DIAMOND_SWORD, ruby, ruby, new ItemStack(Material.STICK)));
            assertTrue(running.sent(alex).contains("crafting grid result: nothing"));
        }
    }

    @Test
    void anItemThatTakesVanillaRecipesKeepsTheResult(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Player alex = running.server.join("Alex");
            ItemStack longbow = running.server.getServicesManager().load(Items.class).create(ContentId.parse("demo:longbow").orElseThrow()).orElseThrow();
            // With the longbow as the only ingredient, the stick result comes back as a plain
            // stick.
            assertEquals(new ItemStack(Material.STICK), InventoryBehaviour.craft(alex, Material.STICK, longbow));
        }
    }
}
