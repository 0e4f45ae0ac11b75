/*
 * Tests the dialogs on the Quick Actions key. It covers /rp quick opening a dialog for a player
 * with the permission and refusing one without, the rpengine_quick datapack written into the
 * world, and a reload emptying the key while a joining player's copy is drawn. The last test
 * builds DialogsImpl by hand and swaps in a JoinCopies through reflection, so it depends on the
 * private field name copies and a JoinCopies constructor that takes a Runnable.
 */
package ai.resourcepack.engine.core.dialog;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.core.Running;
import ai.resourcepack.engine.core.content.ContentLoader;
import ai.resourcepack.engine.libs.common.quick.JoinCopies;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogsTest {

    @Test
    void quickOpensTheDialogForAlex(@TempDir Path folder) {
        try (Running running = new Running(folder, "dialogs/key")) {
            Player alex = running.server.join("Alex");
            // perm gives Alex demo.rules before he runs the quick command.
            running.run("perm Alex demo.rules", "Alex: /rp quick demo:rules");
            // The first line starting with dialog is the dialog as JSON text.
            String shown = running.sent(alex).stream().filter(line -> line.startsWith("dialog ")).findFirst().orElseThrow();
            // The name filled in, and the part for staff left out.
            assertTrue(shown.contains("\"title\":\"Rules for Alex\""), shown);
            assertFalse(shown.contains("Staff"), shown);
            // Text that names an item in its insertion is shown as written: no font in the pack draws items.
            assertTrue(shown.contains("{\"text\":\"Prize\",\"insertion\":\"rp:item:diamond\"}"), shown);
        }
    }

    @Test
    void aDialogBehindAPermissionAlexLacksIsRefused(@TempDir Path folder) {
        try (Running running = new Running(folder, "dialogs/key")) {
            Player alex = running.server.join("Alex");
            running.run("Alex: /rp quick demo:rules");
            assertTrue(running.sent(alex).stream().noneMatch(line -> line.startsWith("dialog ")), running.sent(alex).toString());
            assertTrue(running.sent(alex).stream().anyMatch(line -> line.contains("demo:rules is not a dialog on the Quick Actions key")));
        }
    }

    @Test
    void theQuickActionsDatapackHoldsTheTagAndTheLaunchers(@TempDir Path folder) throws Exception {
        try (Running running = new Running(folder, "dialogs/key")) {
            Path pack = folder.resolve("world/datapacks/rpengine_quick");
            // The tag file must match exactly, trailing newline included. Only rules is listed,
            // and the check below confirms the shop dialog gets no launcher.
            assertEquals("{\"replace\":false,\"values\":[{\"id\":\"rpengine:quick/demo/rules\",\"required\":false}]}\n",
                    Files.readString(pack.resolve("data/minecraft/tags/dialog/quick_actions.json")));
            String launcher = Files.readString(pack.resolve("data/rpengine/dialog/quick/demo/rules.json"));
            assertTrue(launcher.contains("\"command\":\"rp quick demo:rules\"") && launcher.contains("\"title\":\"Rules\""), launcher);
            assertTrue(Files.isRegularFile(pack.resolve("pack.mcmeta")));
            assertFalse(Files.exists(pack.resolve("data/rpengine/dialog/quick/demo/shop.json")));
        }
    }

    @Test
    void aLauncherAReloadTookOffTheKeyIsPassedOverWhenItsCopyIsRefused(@TempDir Path folder) throws Exception {
        try (Running running = new Running(folder, null)) {
            DialogsImpl[] made = new DialogsImpl[1];
            // Reading the joining player's values reloads with nothing on the key: between the draw and the put.
            made[0] = new DialogsImpl(running.plugin, null, player -> {
                made[0].quick().update(List.of());
                return Map.of();
            });
            DialogsImpl dialogs = made[0];
            // The drawn content is read straight from the source folder, not from the data folder.
            dialogs.replace(ContentLoader.read(Path.of("src/test/resources/dialogs/drawn")));
            Constructor<JoinCopies> copies = JoinCopies.class.getDeclaredConstructor(Runnable.class);
            copies.setAccessible(true);
            Field field = QuickDialogs.class.getDeclaredField("copies");
            field.setAccessible(true);
            // The JoinCopies the constructor made is replaced by one whose Runnable does nothing.
            field.set(dialogs.quick(), copies.newInstance((Runnable) () -> { }));
            AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent("Bob", InetAddress.getLoopbackAddress(), UUID.randomUUID());
            // Drawn without the lounge Bob may not use, the copy has no action left, so the game would not read it.
            CompletableFuture<Void> joining = CompletableFuture.runAsync(() -> dialogs.quick().onPreLogin(login));
            // onPreLogin runs off the test thread, as an async login does. The loop ticks the
            // scheduler up to 200 times, 10 ms apart, so work handed to the scheduler can finish.
            for (int tick = 0; tick < 200 && !joining.isDone(); tick++) {
                running.server.scheduler().tick();
                Thread.sleep(10);
            }
            // join rethrows any failure from onPreLogin, so a throw while passing over the refused
            // launcher fails the test.
            assertDoesNotThrow(() -> joining.join());
        }
    }
}
