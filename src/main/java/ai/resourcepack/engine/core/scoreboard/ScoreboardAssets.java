package ai.resourcepack.engine.core.scoreboard;

import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.Images;
import ai.resourcepack.engine.core.pack.PackContributor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Writes the textures and font provider blocks for scoreboard backgrounds.
 *
 * <p>Each panel is ten bitmap glyphs: a left cap, a right cap, and eight middle pieces of
 * different widths.
 */
public final class ScoreboardAssets {

    private ScoreboardAssets() {
    }

    // ------------------------------------------------------------------ planning

    /** {@code true} when any scoreboard belongs to one of the bundle's namespaces. */
    public static boolean any(Bundle bundle, LoadReport report) {
        // Each call parses the report afresh. Boards with no panel count too, so this can be true
        // when contribute writes nothing.
        for (ScoreboardDefinitions.Board board
                : ScoreboardDefinitions.parse(report).boards().values()) {
            if (bundle.namespaces().contains(board.info().id().namespace())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ writing

    /**
     * Contributes the background of every scoreboard in the bundle that has one.
     *
     * @param bundle    whose namespaces are written
     * @param report    the loaded definitions
     * @param into      where textures and any diagnostics go
     * @return the font provider blocks to splice in
     */
    public static List<String> contribute(Bundle bundle, LoadReport report,
                                          PackContributor.Contribution into) {
        List<ScoreboardDefinitions.Board> boards
                = new ArrayList<>(ScoreboardDefinitions.parse(report).boards().values());
        // Map.copyOf in parse keeps no order, so boards are sorted by their first glyph. This
        // writes pieces and providers in the same order every run. Boards without a panel share
        // codepoint 0 and are skipped below.
        boards.sort(Comparator.comparingInt(ScoreboardDefinitions.Board::codepoint));

        List<String> providers = new ArrayList<>();
        for (ScoreboardDefinitions.Board board : boards) {
            ContentId id = board.info().id();
            ScoreboardPanel panel = board.panel();
            if (panel == null || !bundle.namespaces().contains(id.namespace())) {
                continue;
            }

            // This is null when no texture is set or it can't be read. The pieces are still made
            // from the panel with a null source.
            BufferedImage source = source(panel, id, into);
            // Example: board ns:lobby writes assets/ns/textures/font/scoreboards/lobby/left.png,
            // and its provider names ns:font/scoreboards/lobby/left.png.
            String folder = "font/scoreboards/" + id.path() + "/";
            try {
                // Each board owns ten glyphs from its codepoint: +0 is the left cap, +1 the right
                // cap, and +2 to +9 are the middle pieces by index. ScoreboardLayout.titled draws
                // with the same offsets, so both must change together. Example: 0xE100 gives left
                // E100, right E101 and middles E102 to E109.
                piece(id, folder + "left", panel.left(source), panel, board.codepoint() + ScoreboardPanel.LEFT,
                        into, providers);
                piece(id, folder + "right", panel.right(source), panel, board.codepoint() + ScoreboardPanel.RIGHT,
                        into, providers);
                for (int index = 0; index < ScoreboardPanel.MIDDLES; index++) {
                    piece(id, folder + "middle_" + ScoreboardPanel.middleWidth(index),
                            panel.middle(index, source), panel, board.codepoint() + ScoreboardPanel.FIRST_MIDDLE + index,
                            into, providers);
                }
            } catch (IOException e) {
                // A failed write is reported against this board, and the loop goes on to the next
                // one.
                into.error(id.namespace() + "/scoreboards", id.path(),
                        "Could not write its background. " + e.getMessage());
            }
        }
        return providers;
    }

    /** The texture to draw from, or {@code null} when there is none that can be read. */
    private static BufferedImage source(ScoreboardPanel panel, ContentId id,
                                        PackContributor.Contribution into) {
        // Having no texture is not an error. Only a texture that is named but missing or
        // unreadable is reported.
        if (panel.texture() == null) {
            return null;
        }
        String path = "assets/" + id.namespace() + "/textures/gui/" + panel.texture() + ".png";
        Optional<byte[]> png = into.read(path);
        BufferedImage image = null;
        if (png.isPresent()) {
            try {
                image = Images.read(png.get());
            } catch (IOException | RuntimeException e) {
                image = null;
            }
        }
        if (image == null) {
            into.error(id.namespace() + "/scoreboards", id.path(),
                    "No image at " + path + ", so its background is drawn from its colours instead.");
        }
        return image;
    }

    /** Writes one piece and its provider block. */
    private static void piece(ContentId id, String path, BufferedImage image, ScoreboardPanel panel,
                              int codepoint, PackContributor.Contribution into, List<String> providers)
            throws IOException {
        into.add("assets/" + id.namespace() + "/textures/" + path + ".png", Images.png(image));
        // All ten pieces share the panel's height and ascent. The escape is written as JSON text
        // naming exactly this codepoint.
        providers.add("    {\n"
                + "      \"type\": \"bitmap\",\n"
                + "      \"file\": \"" + id.namespace() + ":" + path + ".png\",\n"
                + "      \"height\": " + panel.height() + ",\n"
                + "      \"ascent\": " + panel.ascent() + ",\n"
                + "      \"chars\": [\"\\u" + String.format("%04X", codepoint) + "\"]\n"
                + "    }");
    }
}
