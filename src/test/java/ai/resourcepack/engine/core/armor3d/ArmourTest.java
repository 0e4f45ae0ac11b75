/*
 * Loads the armor content and checks three outcomes of the 3D armour feature. The first test
 * checks the built pack's entries for the knight set. The second uses the Armor service to give
 * and strip a set on a joined player and follows the item displays that go with him. The third
 * checks the pixel layout of the baked shader atlas. Each test starts its own Running in a fresh
 * temporary folder and closes it at the end.
 */
package ai.resourcepack.engine.core.armor3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.Armor;
import ai.resourcepack.engine.api.ArmorPiece;
import ai.resourcepack.engine.api.ArmorResult;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.core.Running;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmourTest {

    /**
     * parse returns an Optional, so orElseThrow makes a bad id fail when the class loads rather
     * than inside a test.
     */
    private static final ContentId KNIGHT = ContentId.parse("demo:knight").orElseThrow();

    @Test
    void thePackHoldsTheBakedArmour(@TempDir Path folder) {
        try (Running running = new Running(folder, "armor")) {
            assertNotNull(running.packEntry("assets/demo/items/armor3d/knight/helmet.json"));
            assertNotNull(running.packEntry("assets/demo/models/item/armor3d/knight/chestplate.body.json"));
            // The equipment file sits under an overlay folder and must name the knight's equipment
            // model id. The pack.mcmeta check below then requires that overlay to be listed.
            assertTrue(running.packEntry("rpai_armor3d_26_1/assets/demo/equipment/armor3d/knight_chestplate.json")
                .contains("\"demo:armor3d/knight\""));
            assertNotNull(running.packEntry("rpai_armor3d_26_3/assets/minecraft/shaders/include/objmc_main.glsl"));
            assertTrue(running.packEntry("pack.mcmeta").contains("rpai_armor3d_26_1"));
        }
    }

    @Test
    void armorGivesAndStripsASetAndItsPartsFollowTheWearer(@TempDir Path folder) {
        try (Running running = new Running(folder, "armor")) {
            Player alex = running.server.join("Alex");
            Armor armor = running.server.getServicesManager().load(Armor.class);
            // WORN is the reason for a successful wear. wearing then maps each filled slot to the
            // set id, here only the helmet and the chestplate.
            assertEquals(ArmorResult.Reason.WORN, armor.wear(alex, KNIGHT).reason());
            assertEquals(Map.of(ArmorPiece.HELMET, KNIGHT, ArmorPiece.CHESTPLATE, KNIGHT), armor.wearing(alex));
            // One tick lets the displays spawn. Afterward only one ItemDisplay exists, for the
            // chestplate body, so the helmet adds none.
            running.run("tick 1");
            List<ItemDisplay> shown = displays(running);
            assertEquals(1, shown.size());
            assertTrue(shown.get(0).getItemStack().toString().contains("ItemModel=demo:armor3d/knight/chestplate.body"));
            // The body turns about its pivot, 24 model pixels up, on a player drawn at 15/16.
            assertEquals(24 * 0.9375f / 16, shown.get(0).getTransformation().getTranslation().y(), 1e-6f);
            // strip returns the pieces it removed, two here. The display is checked as invalid
            // only after another tick.
            assertEquals(2, armor.strip(alex).size());
            assertTrue(armor.wearing(alex).isEmpty());
            running.run("tick 1");
            assertFalse(shown.get(0).isValid());
        }
    }

    @Test
    void theShaderAtlasHasRoomForWhereItsHeadersStart(@TempDir Path folder) throws IOException {
        try (Running running = new Running(folder, "armor");
             ZipFile pack = new ZipFile(running.plugin.packs().get(0).file().toFile())) {
            BufferedImage atlas = ImageIO.read(pack.getInputStream(
                pack.getEntry("assets/demo/textures/entity/equipment/humanoid/armor3d/knight.png")));
            // The picture is 16 wide; texel 23 of the first row names the first header row, where
            // texel 8's alpha counts the chestplate's three boxes.
            assertEquals(24, atlas.getWidth());
            // Shifting right by 8 and masking with 0xFFFF takes bits 8 to 23 of the ARGB value,
            // which hold the header row index.
            int headers = atlas.getRGB(23, 0) >> 8 & 0xFFFF;
            // The unsigned shift by 24 reads the alpha byte without sign extension.
            assertEquals(3, atlas.getRGB(8, headers) >>> 24);
        }
    }

    private static List<ItemDisplay> displays(Running running) {
        // A copy, so the list keeps the entities as they were at this tick.
        return List.copyOf(running.server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class));
    }
}
