package ai.resourcepack.engine.core.armor3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The armour shaders shipped with this build, one port per supported range of
 * pack formats and protocols, read from the jar's {@code /armor3d/shaders/} tree.
 */
final class Armor3dShaders {

    /**
     * One range of pack formats and protocols and the port directory that serves it.
     */
    record Range(String directory, int minFormat, int maxFormat, int minProtocol, int maxProtocol, String port) { }

    /**
     * Bounds are inclusive on both ends. The port names the resource directory, so "26.1" is read
     * from /armor3d/shaders/26.1/.
     */
    static final List<Range> RANGES = List.of(
        new Range("rpai_armor3d_26_1", 84, 88,
            775, 776, "26.1"),
        new Range("rpai_armor3d_26_3", 97, 97,
            777, 777, "26.3"));

    private static final List<String> PORT_FILES = List.of(
        "core/entity.fsh",
        "core/entity.vsh",
        "include/objmc_light.glsl",
        "include/objmc_main.glsl",
        "include/objmc_tools.glsl");

    /** The notice file shipped beside the shaders. */
    static final String LICENCE_FILE = "OBJCUBED-LICENSE.txt";

    private Armor3dShaders() {}

    /** The inclusive protocol windows this build ships a shader pack for. */
    static List<int[]> protocols() {
        return RANGES.stream().map(r -> new int[] { r.minProtocol(), r.maxProtocol() }).toList();
    }

    /**
     * One range's shaders with full in-pack paths and content, read out of the
     * module's own jar.
     */
    static Map<String, byte[]> files(Range range) {
        // LinkedHashMap keeps PORT_FILES order, with the licence entry last.
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (String file : PORT_FILES) {
            // For port "26.1", "core/entity.fsh" is read from
            // /armor3d/shaders/26.1/core/entity.fsh and lands in the pack at
            // assets/minecraft/shaders/core/entity.fsh.
            out.put("assets/minecraft/shaders/" + file, resource(range.port() + "/" + file));
        }
        // The licence goes at the pack root and is shared by every port, so it is read from the
        // tree root, not the port directory.
        out.put(LICENCE_FILE, resource(LICENCE_FILE));
        return out;
    }

    private static byte[] resource(String path) {
        try (InputStream in = Armor3dShaders.class.getResourceAsStream("/armor3d/shaders/" + path)) {
            // getResourceAsStream gives null for a missing resource. Failing here stops a pack
            // from being built with an absent shader.
            if (in == null) {
                throw new IllegalStateException("The jar is missing armor3d/shaders/" + path);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
