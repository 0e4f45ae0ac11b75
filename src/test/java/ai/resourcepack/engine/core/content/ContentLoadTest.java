/*
 * Starts the plug-in with the content test folder and reads the LoadReport from that start-up
 * load. It checks that exactly one entity, demo:goblin, and one sound definition loaded, and that
 * exactly one diagnostic mentions broken and is an error.
 */
package ai.resourcepack.engine.core.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.Running;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentLoadTest {

    @Test
    void aContentFolderLoadsAtStartWithOneDiagnosticForTheBrokenFile(@TempDir Path folder) {
        try (Running running = new Running(folder, "content")) {
            LoadReport report = running.plugin.report();
            // The ids are compared as a whole list, so an extra or duplicate entity fails the
            // test.
            assertEquals(List.of(ContentId.parse("demo:goblin").orElseThrow()),
                report.definitions(ContentKind.ENTITY).stream().map(d -> d.id()).toList());
            assertEquals(1, report.definitions(ContentKind.SOUND).size());
            // Diagnostics are matched by their toString containing broken, and the full list goes
            // into the failure message.
            List<Diagnostic> broken = report.diagnostics().stream().filter(d -> d.toString().contains("broken")).toList();
            assertEquals(1, broken.size(), report.diagnostics().toString());
            assertTrue(broken.get(0).error());
        }
    }
}
