/*
 * Exercises text effects on the "textfx" content. It covers the /rp effects listing and presets,
 * previews from /rp effect, and chat, where <fx:name> tags become a legacy colour code only for
 * senders with the permission. It also checks the text shader written into the pack, diagnostics
 * for broken effect files, and the saved index file that fixes each effect's colour. Helpers fetch
 * the TextEffects service and strip section-sign codes, so listings compare as plain text.
 */
package ai.resourcepack.engine.core.textfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.TextEffects;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextEffectsTest {

    @Test
    void effectsPresetsAndAPreviewAnswer(@TempDir Path folder) {
        try (Running running = new Running(folder, "textfx")) {
            // Colour codes are stripped so the listing can be compared as plain text.
            List<String> effects = plain(running.run("/rp effects"));
            assertEquals("Text Effects · 2 effects, write one as <fx:name>text</fx>", effects.get(0));
            // Only the start and the end of the line are checked, so whatever follows the "#" is
            // left unchecked.
            assertTrue(effects.get(1).startsWith("  demo:ember - #") && effects.get(1).endsWith(" · preset ember · ember"));
            assertTrue(effects.get(2).endsWith(" · own code · Glint"));
            assertEquals("  ember - glow · hot letters in a breathing orange halo", plain(running.run("/rp effects presets")).get(1));
            // A preview gives a single line: the effect's colour in legacy form, then the text,
            // then the reset code.
            assertEquals(List.of(TextEffectTags.legacy(color(running, "ember")) + "hello" + TextEffectTags.RESET),
                    running.run("/rp effect ember hello"));
        }
    }

    @Test
    void onlyAPermittedSenderChatsInTheEffect(@TempDir Path folder) {
        try (Running running = new Running(folder, "textfx")) {
            running.server.join("Alex");
            Player bob = running.server.join("Bob");
            // The lines run in order, so Alex holds the permission before either player chats; Bob
            // never gets it.
            running.run("perm Alex rpengine.chat.effects.all", "Alex: <fx:ember>hi</fx>", "Bob: <fx:ember>hi</fx>");
            List<String> seen = running.sent(bob);
            assertTrue(seen.contains("<Alex> " + TextEffectTags.legacy(color(running, "ember")) + "hi" + TextEffectTags.RESET));
            // Bob lacks the permission, so his tags reach the other players as typed.
            assertTrue(seen.contains("<Bob> <fx:ember>hi</fx>"));
            // An unknown effect sits inside a known one. Its opening tag stays as text, and the
            // first </fx> closes ember, so " after" follows the reset uncoloured.
            running.run("Alex: <fx:ember>hot <fx:nope>x</fx> after");
            assertTrue(running.sent(bob).contains("<Alex> " + TextEffectTags.legacy(color(running, "ember")) + "hot <fx:nope>x"
                    + TextEffectTags.RESET + " after"));
        }
    }

    @Test
    void thePackHoldsTheTextShader(@TempDir Path folder) {
        try (Running running = new Running(folder, "textfx")) {
            String shader = running.packEntry("assets/minecraft/shaders/core/rendertype_text.fsh");
            // The effect code is spliced into the template: the dispatch function is present and
            // the //RTX:EFFECTS marker is gone.
            assertTrue(shader.contains("vec4 rtx_dispatch(int id, rtx_Fx f)"));
            assertFalse(shader.contains("//RTX:EFFECTS"));
            assertTrue(running.packEntry("rpai_textfx_32/assets/minecraft/shaders/core/rendertype_text.vsh") != null);
        }
    }

    @Test
    void brokenEffectsAreReportedAndLeftOut(@TempDir Path folder) {
        try (Running running = new Running(folder, "textfx")) {
            // Each broken file is reported against its own path under the content folder, and
            // neither one counts toward the two effects the service holds.
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.origin().equals("demo/text-effects/endless.yml")
                    && d.message().endsWith("A loop runs to 99999999999999999999; the limit is 64.")));
            assertTrue(running.plugin.report().diagnostics().stream().anyMatch(d -> d.origin().equals("demo/text-effects/unknown.yml")
                    && d.message().startsWith("preset: sparkle is not one of the presets.")));
            assertEquals(2, effects(running).ids().size());
        }
    }

    @Test
    void aRememberedIndexKeepsItsColour(@TempDir Path folder) throws Exception {
        Path ids = Files.createDirectories(folder.resolve("plugins/RPEngine")).resolve("text-effect-ids.properties");
        // Properties syntax escapes the colon in the key, so this line maps demo:ember to 3.
        Files.writeString(ids, "demo\\:ember=3\n");
        try (Running running = new Running(folder, "textfx")) {
            // With index 3 remembered, ember's colour is the shader palette's colour for index 3.
            assertEquals(TextEffectShaders.get().color(3), color(running, "ember"));
        }
        // After close the file still holds the same index, so a remembered index is kept and not
        // reassigned.
        assertTrue(Files.readString(ids).contains("demo\\:ember=3"));
    }

    @Test
    void aBrokenRememberedFileStartsWithNoIndices(@TempDir Path folder) throws Exception {
        Path ids = Files.createDirectories(folder.resolve("plugins/RPEngine")).resolve("text-effect-ids.properties");
        Files.writeString(ids, "demo\\:ember=\\u00zz\n");
        try (Running running = new Running(folder, "textfx")) {
            assertEquals(2, effects(running).ids().size());
        }
    }

    private static TextEffects effects(Running running) {
        return running.server.getServicesManager().load(TextEffects.class);
    }

    private static String color(Running running, String name) {
        return effects(running).find(name).orElseThrow().color();
    }

    /**
     * ChatColor.stripColor removes every section-sign code from each line.
     */
    private static List<String> plain(List<String> lines) {
        return lines.stream().map(ChatColor::stripColor).toList();
    }
}
