package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Turns {@code text-effects/} definitions into {@link Authored} effects.
 *
 * <p>A definition gives a {@code preset:}, inline {@code glsl:} or a {@code file:}. Own GLSL is
 * checked against the rules in {@link TextEffectShaders}; a definition that fails is reported and
 * left out.
 *
 * Stateless. */
public final class TextEffectDefinitions {

    /** One parsed definition. */
    public record Authored(ContentId id, String name, String glsl, int[] pad,
            Optional<String> preset) {}

    /** The definitions that parsed, and what was said about them. */
    public record Result(Map<ContentId, Authored> effects, List<Diagnostic> diagnostics) {}

    private TextEffectDefinitions() {}

    /**
     * @param loaded   what the content folder yielded, or {@code null}.
     * @param readFile resolves a {@code file:} path against the content folder, returning its text.
     */
    public static Result parse(LoadReport loaded, Function<String, String> readFile) {
        var effects = new LinkedHashMap<ContentId, Authored>();
        var diagnostics = new ArrayList<Diagnostic>();
        // A null report gives an empty result with no diagnostics.
        if (loaded == null) return new Result(Map.of(), List.of());

        var shaders = TextEffectShaders.get();
        var presets = TextEffectPresets.get();
        for (ContentDefinition definition : loaded.definitions(ContentKind.TEXT_EFFECT)) {
            var body = definition.body();
            String origin = definition.origin();
            String where = definition.id().toString();
            // A missing or blank name falls back to the id's path.
            String name = body.string("name").map(String::trim).filter(s -> !s.isEmpty())
                    .orElse(definition.id().path());

            // Preset shaders are not checked again.
            Optional<String> preset = body.string("preset").map(String::trim);
            String glsl;
            int[] pad;
            // A preset wins outright: glsl and file are then ignored.
            if (preset.isPresent()) {
                Optional<TextEffectPresets.Preset> found = presets.find(preset.get());
                if (found.isEmpty()) {
                    diagnostics.add(Diagnostic.error(origin, where, "preset: " + preset.get()
                            + " is not one of the presets. /rp effects presets lists them. Skipped."));
                    continue;
                }
                glsl = found.get().glsl();
                // A preset without a pad draws with none.
                pad = found.get().pad() == null ? new int[4] : found.get().pad();
                // Stores the preset's own key in place of what was written, so the same preset
                // always reads the same way.
                preset = Optional.of(found.get().key());
            } else {
                Optional<String> inline = body.string("glsl");
                Optional<String> file = body.string("file");
                // Inline glsl wins over file when both are given.
                if (inline.isPresent()) {
                    glsl = inline.get();
                } else if (file.isPresent()) {
                    // With no reader, every file: is reported as missing.
                    glsl = readFile == null ? null : readFile.apply(file.get().trim());
                    if (glsl == null || glsl.isBlank()) {
                        diagnostics.add(Diagnostic.error(origin, where, "file: " + file.get()
                                + " is not a file in the content folder. Skipped."));
                        continue;
                    }
                } else {
                    diagnostics.add(Diagnostic.error(origin, where,
                            "A Text Effect needs preset: (one of /rp effects presets), glsl: or file:. Skipped."));
                    continue;
                }
                // Read before the rule check, so pad warnings are reported even for code that is
                // then left out.
                pad = pad(body, shaders.maxPad(), origin, where, diagnostics);

                List<String> problems = shaders.problems(glsl);
                if (!problems.isEmpty()) {
                    diagnostics.add(Diagnostic.error(origin, where,
                            "Its code breaks the rules every Text Effect is held to, so it was left out: "
                                    + String.join(" ", problems)));
                    continue;
                }
            }
            // An explicit pad: replaces the preset's own.
            if (body.has("pad") && preset.isPresent()) {
                pad = pad(body, shaders.maxPad(), origin, where, diagnostics);
            }

            effects.put(definition.id(),
                    new Authored(definition.id(), name, glsl, pad, preset));
        }
        // Map.copyOf does not keep the LinkedHashMap's order, so callers must not rely on
        // definition order.
        return new Result(Map.copyOf(effects), List.copyOf(diagnostics));
    }

    /**
     * Reads {@code pad} as {@code [left, top, right, bottom]}, rounding each side to a whole
     * number and clamping it to {@code [0, max]}.
     *
     * <p>A wrong shape or a changed value is reported as a warning rather than passed silently.
     */
    private static int[] pad(DefinitionNode body, int max, String origin, String where,
                             List<Diagnostic> diagnostics) {
        var raw = body.raw("pad");
        var out = new int[4];
        // No pad means no padding on any side.
        if (raw == null) return out;
        // Anything but a four-element list is dropped whole; no side is kept from a wrong shape.
        if (!(raw instanceof List<?> list) || list.size() != 4) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "pad: should be four numbers, [left, top, right, bottom]. Using none."));
            return out;
        }
        for (int i = 0; i < 4; i++) {
            // Anything that is not a finite number counts as 0.
            double n;
            try {
                // Numbers and numeric strings both parse; "NaN" and "Infinity" parse too and are
                // zeroed below.
                n = Double.parseDouble(String.valueOf(list.get(i)));
            } catch (NumberFormatException e) {
                n = 0;
            }
            // Clamped before rounding, so the result is always in [0, max]; with max 8, 2.6 gives
            // 3, -1 gives 0, 12 gives 8.
            int side = (int) Math.round(
                    Math.max(0, Math.min(max, Double.isFinite(n) ? n : 0)));
            // A whole number in range, such as 3 or 3.0, passes without a warning; any change is
            // reported.
            if (side != n) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "pad: " + list.get(i) + " is not a whole number from 0 to " + max
                                + ". Using " + side + "."));
            }
            out[i] = side;
        }
        return out;
    }

}
