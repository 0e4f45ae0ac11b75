/*
 * Tests the Items service and the resource pack built from the items content inside a Running
 * server. Items are created, recognised by id and fitted with parts through the service. The pack
 * is read back entry by entry to check the generated model and item JSON, including a bow's pull
 * stages, the legacy bow override and a select on custom model data for parts. Content added on
 * disk only shows up after /rp reload.
 */
package ai.resourcepack.engine.core.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.core.Running;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemsTest {

    private static final ContentId RUBY = ContentId.parse("demo:ruby").orElseThrow();
    private static final ContentId SWORD = ContentId.parse("demo:sword").orElseThrow();

    @Test
    void aContentItemIsCreatedAndRecognised(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Items items = running.server.getServicesManager().load(Items.class);
            // The ruby is a named diamond, and the service knows it again by its id, while a plain
            // diamond has no id.
            ItemStack ruby = items.create(RUBY, 3).orElseThrow();
            assertEquals(Material.DIAMOND, ruby.getType());
            assertEquals(3, ruby.getAmount());
            assertEquals("Ruby", ruby.getItemMeta().getDisplayName());
            assertEquals(RUBY, items.idOf(ruby).orElseThrow());
            assertTrue(items.is(ruby, RUBY));
            assertTrue(items.idOf(new ItemStack(Material.DIAMOND)).isEmpty());
        }
    }

    @Test
    void anItemOnNoItemMaterialIsLeftOutWithAnError(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            // An item whose material is no item is left out of ids and logged as an error tied to
            // its file.
            assertFalse(running.server.getServicesManager().load(Items.class).ids().contains(ContentId.parse("demo:stick").orElseThrow()));
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.error()
                    && d.origin().equals("demo/items/stick.yml") && d.message().startsWith("material: not_a_thing is not an item")));
        }
    }

    @Test
    void thePackDrawsEachItemAndABowsPull(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "items")) {
            // A file in a gems subfolder keeps that folder in its id, so its model and texture go
            // under item/gems/opal.
            Path gems = Files.createDirectories(running.plugin.getDataFolder().toPath().resolve("content/demo/items/gems"));
            Files.writeString(gems.resolve("opal.yml"), "name: Opal\n");
            running.run("/rp reload");
            // An item with only a name gets a generated model with its texture as layer0.
            assertEquals("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"demo:item/gems/opal\"}}",
                    running.packEntry("assets/demo/models/item/gems/opal.json"));
            assertEquals("{\"parent\":\"minecraft:item/generated\",\"textures\":{\"layer0\":\"demo:item/ruby\"}}",
                    running.packEntry("assets/demo/models/item/ruby.json"));
            // The item definition points at the model of the same path.
            assertEquals("{\"model\":{\"type\":\"minecraft:model\",\"model\":\"demo:item/ruby\"}}",
                    running.packEntry("assets/demo/items/ruby.json"));
            String longbow = running.packEntry("assets/demo/items/longbow.json");
            // The use_duration property scaled by 0.05 chooses pull_1 once it reaches 0.65.
            assertTrue(longbow.contains("\"property\":\"minecraft:use_duration\",\"scale\":0.05,\"entries\":[{\"threshold\":0.65,"
                    + "\"model\":{\"type\":\"minecraft:model\",\"model\":\"demo:item/longbow_pull_1\"}}"), longbow);
            // A bow is not charged: only a crossbow shows charged:, which is reported.
            assertFalse(longbow.contains("charge_type"), longbow);
            // The legacy bow model also carries an override on custom_model_data 1 that selects
            // the last pull stage.
            assertTrue(running.packEntry("assets/minecraft/models/item/bow.json").contains(
                    "{\"predicate\":{\"custom_model_data\":1, \"pulling\": 1, \"pull\": 0.9},\"model\":\"demo:item/longbow_pull_2\"}"));
        }
    }

    @Test
    void partsAreFittedAndShowInTheItemModel(@TempDir Path folder) {
        try (Running running = new Running(folder, "items")) {
            Items items = running.server.getServicesManager().load(Items.class);
            ItemStack sword = items.create(SWORD).orElseThrow();
            ItemStack fitted = items.withParts(sword, Map.of("blade", RUBY)).orElseThrow();
            assertEquals(Map.of("blade", RUBY), items.partsOf(fitted));
            assertTrue(items.partsOf(sword).isEmpty());
            // Fitting the sword into its own blade slot is refused, so withParts gives empty.
            assertTrue(items.withParts(sword, Map.of("blade", SWORD)).isEmpty());
            // Parts reach the pack as a select on custom model data index 0, with a case for each
            // fitted id such as demo:ruby.
            assertTrue(running.packEntry("assets/demo/items/sword.json").contains("{\"type\":\"minecraft:select\",\"property\":"
                    + "\"minecraft:custom_model_data\",\"index\":0,\"cases\":[{\"when\":\"demo:ruby\""));
        }
    }
}
