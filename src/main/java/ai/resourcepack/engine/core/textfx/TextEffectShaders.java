package ai.resourcepack.engine.core.textfx;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/// Loads the bundled text-effect GLSL templates and assembles the generated
/// functions that run the creator's shaders.
public final class TextEffectShaders {

    /// One shader version the server ships.
    public record Group(String directory, int minFormat, int maxFormat,
                        List<String> versions, List<String> files) {

        /// Whether this version runs on [format]. Bounds are inclusive.
        boolean covers(int format) {
            return format >= minFormat && format <= maxFormat;
        }

    }

    private static final String ROOT = "/text-effects/";

    /**
     * Volatile so the double-checked read in get() sees a fully built instance with every template
     * loaded.
     */
    private static volatile TextEffectShaders loaded;

    private final Index index;
    private final List<Group> groups;
    private final Map<String, String> templates = new LinkedHashMap<>();

    private TextEffectShaders(Index index) {
        this.index = index;
        List<Group> read = new ArrayList<>();
        for (GroupJson g : index.groups) {
            read.add(new Group(g.directory, g.minFormat, g.maxFormat,
                    List.copyOf(g.versions), List.copyOf(g.files)));
        }
        this.groups = List.copyOf(read);
        for (Group group : groups) {
            for (String file : group.files()) {
                // Templates are keyed and read by minFormat plus file name; the group's directory
                // is not used for the path. Two groups with the same minFormat share each file of
                // the same name.
                templates.put(group.minFormat() + "/" + file,
                        resource(group.minFormat() + "/" + file));
            }
        }
    }

    public static TextEffectShaders get() {
        TextEffectShaders here = loaded;
        if (here == null) {
            synchronized (TextEffectShaders.class) {
                here = loaded;
                if (here == null) {
                    // The constructor reads every template up front, so one missing file fails the
                    // first get() with IllegalStateException and leaves loaded null.
                    here = new TextEffectShaders(new Gson().fromJson(
                            resource("shaders.json"), Index.class));
                    loaded = here;
                }
            }
        }
        return here;
    }

    /// The most effects a single pack may carry, read from the index.
    public int maxEffects() {
        return index.limits.maxId;
    }

    /// The widest pad an effect may ask for, read from the index.
    public int maxPad() {
        return index.limits.maxPad;
    }

    /// The fixed palette colour at [index].
    public String color(int index) {
        // An index outside the palette throws IndexOutOfBoundsException.
        return this.index.colors.get(index);
    }

    /// The names of the shared library helpers.
    public List<String> libraryNames() {
        return index.libraryNames;
    }

    /// Every version the pack can ship, in the order the index lists them.
    public List<Group> groups() {
        return groups;
    }

    /// Why [glsl] is not acceptable, or an empty list when it is, checked
    /// against the index's loop and source limits.
    public List<String> problems(String glsl) {
        return TextEffectGlsl.problems(glsl, index.limits.maxLoop, index.limits.maxSource);
    }

    /// The shader files rendered for [group], named as they appear in the pack.
    /// The effects are reached through a generated dispatch function.
    public Map<String, String> files(Group group, List<Effect> effects) {
        // Sorting by index makes the generated source the same whatever order the effects arrive
        // in; equal indices keep their input order.
        List<Effect> sorted = effects.stream()
                .sorted(Comparator.comparingInt(Effect::index))
                .collect(Collectors.toList());
        String pads = padFunctions(sorted);
        String body = fragmentEffects(sorted);
        Map<String, String> out = new LinkedHashMap<>();
        for (String file : group.files()) {
            String text = templates.get(group.minFormat() + "/" + file);
            // Every occurrence of the marker is replaced, not just the first.
            text = text.replace(index.markers.get("pads"), pads);
            text = text.replace(index.markers.get("effects"), body);
            out.put(file, text);
        }
        return out;
    }

    /// The effect id a register index drives: ids start at 1, so index 0 is id 1.
    private static int id(int index) {
        // For example, index 0 gives id 1 and index 4 gives id 5, so id 0 never matches an effect.
        return index + 1;
    }

    /// The pad metadata as two functions, rtx_known and rtx_pad, written as
    /// if-chains over the effect ids.
    String padFunctions(List<Effect> effects) {
        // With no effects the body is the literal false, so rtx_known still compiles.
        String known = effects.isEmpty()
                ? "false"
                : effects.stream().map(effect -> "id == " + id(effect.index()))
                .collect(Collectors.joining(" || "));
        List<String> pads = new ArrayList<>();
        for (Effect e : effects) {
            int[] pad = e.pad();
            // The pad array needs at least four entries, or this throws
            // ArrayIndexOutOfBoundsException. Its entries become the vec4 components in array
            // order.
            pads.add("    if (id == " + id(e.index()) + ") return vec4("
                    + TextEffectGlsl.f1(pad[0]) + ", " + TextEffectGlsl.f1(pad[1]) + ", "
                    + TextEffectGlsl.f1(pad[2]) + ", " + TextEffectGlsl.f1(pad[3]) + ");");
        }
        return "bool rtx_known(int id) {\n"
                + "    return " + known + ";\n"
                + "}\n\n"
                + "vec4 rtx_pad(int id) {\n"
                + String.join("\n", pads) + "\n"
                + "    return vec4(0.0);\n"
                + "}\n";
    }

    /// Every effect as its own namespaced function, plus the pad functions and
    /// the dispatcher, with the shared library names prefixed.
    String fragmentEffects(List<Effect> effects) {
        List<String> modules = new ArrayList<>();
        List<String> dispatch = new ArrayList<>();
        for (Effect e : effects) {
            // Line breaks in the name are replaced because the name sits inside a // comment, and
            // a break would push the rest of it into the code.
            modules.add("// ---- " + e.name().replaceAll("[\\r\\n]", " ")
                    + " (text effect " + id(e.index()) + ") ----\n"
                    + TextEffectGlsl.namespaceEffect(e.glsl(),
                    "rtx" + e.index() + "_", index.libraryNames));
            dispatch.add("    if (id == " + id(e.index())
                    + ") return rtx" + e.index() + "_effect(f);");
        }
        String source = String.join("\n", modules) + "\n\n"
                + padFunctions(effects) + "\n"
                + "vec4 rtx_dispatch(int id, Fx f) {\n"
                + String.join("\n", dispatch) + "\n"
                + "    return vec4(0.0);\n"
                + "}\n";
        // The library prefix is applied after assembly, so it also reaches the pad and dispatch
        // functions.
        return TextEffectGlsl.prefixLibrary(source, index.libraryNames);
    }

    private static String resource(String path) {
        try (InputStream in = TextEffectShaders.class.getResourceAsStream(ROOT + path)) {
            if (in == null) {
                throw new IllegalStateException("The jar is missing text-effects/" + path);
            }
            // Line endings are normalised to \n so the markers match however the resource was
            // saved.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public record Effect(String name, int index, String glsl, int[] pad) {
    }

    private static final class Index {
        Map<String, String> markers;
        List<String> libraryNames;
        Limits limits;
        List<String> colors;
        List<GroupJson> groups;
    }

    private static final class GroupJson {
        String directory;
        int minFormat;
        int maxFormat;
        List<String> versions;
        List<String> files;
    }

    private static final class Limits {
        int maxId;
        int maxPad;
        int maxSource;
        int maxLoop;
    }

}
