/*
 * Turns loaded object definitions into a table of drawable objects and a table of named step
 * sequences, plus warnings for anything skipped or repaired. parse walks each object definition
 * once. A for: key makes the block a sequences-only block aimed at another id; otherwise the block
 * must name a model, and it registers an object under its own id. Either way its sequences: map is
 * then read, and each step goes through step, which hands durations, easings, vectors and numbers
 * to the small readers at the end of the file. A step that step rejects is dropped with a warning,
 * while the rest of its sequence is kept.
 */
package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.Easing;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.ShaderObjectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Reads object: blocks from loaded definitions. An object is information: the item that draws it,
 * its size, and its named states. A sequence belongs to an object, by an explicit for: naming
 * another object, or otherwise to the object defined in the same block.
 */
public final class ObjectDefinitions {

    /** Ten minutes of ticks; the longest one timed step may take. */
    private static final int MAX_TICKS = 12000;

    /**
     * Both maps and the list are unmodifiable; the maps keep definition order. Sequences are keyed
     * first by target object id, then by lowercased sequence name.
     */
    public record Result(
            Map<ContentId, ShaderObjectInfo> objects,
            Map<ContentId, Map<String, ObjectSequence>> sequences,
            List<Diagnostic> diagnostics) {}

    /**
     * Only static members are used; the private constructor stops instances being made.
     */
    private ObjectDefinitions() {}

    /**
     * Definitions are handled in the order loaded.definitions returns them, and later puts replace
     * earlier ones. A second block with the same object id replaces that object's info, and a
     * same-named sequence aimed at the same target replaces the earlier sequence.
     */
    public static Result parse(LoadReport loaded) {
        Map<ContentId, ShaderObjectInfo> objects = new LinkedHashMap<>();
        Map<ContentId, Map<String, ObjectSequence>> sequences = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        for (ContentDefinition definition : loaded.definitions(ContentKind.OBJECT)) {
            DefinitionNode body = definition.body();
            String origin = definition.origin();
            // The definition id as text labels every diagnostic from this block; step diagnostics
            // append the sequence name to it.
            String where = definition.id().toString();
            // Sequences defined here belong to this file's own object unless the author aims
            // them at someone else.
            ContentId target = definition.id();
            Optional<String> forId = body.string("for");
            if (forId.isPresent()) {
                // The for: value is trimmed before parsing. An unparsable id skips the whole
                // block, sequences included, since they would have no target.
                Optional<ContentId> parsed = ContentId.parse(forId.get().trim());
                if (parsed.isEmpty()) {
                    diagnostics.add(Diagnostic.warning(origin, where, "for: " + forId.get()
                            + " is not an object id like studio:nuke. Skipped."));
                    continue;
                }
                target = parsed.get();
            } else {
                Optional<String> model = body.string("model");
                // A model without a colon, such as shader3d_0, is rejected just like a missing
                // one, so only namespaced values reach ShaderObjectInfo.
                if (model.isEmpty() || !model.get().contains(":")) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "An object needs model: (the item model that draws it, like"
                                    + " rpai:shader3d_0), or for: (the object these sequences"
                                    + " are for). Skipped."));
                    continue;
                }
                double size = body.decimal("size").orElse(1.0);
                // Written as !(size > 0) so that NaN fails too. A missing size is 1.0, and values
                // such as 0, -2 or 300 are replaced with 1.
                if (!(size > 0) || size > 256) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "size: " + size + " is outside 0 to 256. Using 1."));
                    size = 1;
                }
                Map<String, Integer> states = new LinkedHashMap<>();
                List<String> named = body.strings("states");
                // Each state's number is its position in the list, after trimming and lowercasing;
                // names past the limit get no number. If two names match after lowercasing, the
                // later position wins, so [Idle, idle] gives idle the number 1.
                for (int i = 0; i < named.size() && i < ShaderObjectInfo.MAX_STATES; i++) {
                    states.put(named.get(i).trim().toLowerCase(Locale.ROOT), i);
                }
                if (named.size() > ShaderObjectInfo.MAX_STATES) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "Only the first 16 states can be shown; the rest are ignored."));
                }
                // Only blocks without for: reach here, so only they register an object, keyed by
                // their own id.
                objects.put(target, new ShaderObjectInfo(target, model.get().trim(), size,
                        states, null));
            }
            // Both kinds of block continue here; a block with no sequences: key contributes only
            // its object, or nothing when it used for:.
            Object raw = body.raw("sequences");
            if (raw == null) {
                continue;
            }
            // Any value other than a map, such as a bare list of steps, is rejected as a whole.
            if (!(raw instanceof Map<?, ?> map)) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "sequences: should be names, each a list of steps."));
                continue;
            }
            // The per-target map is created on first use and shared by every block aimed at that
            // target, so sequences from several blocks merge under one object.
            Map<String, ObjectSequence> own = sequences.computeIfAbsent(target,
                    k -> new LinkedHashMap<>());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Names are trimmed and lowercased to match the Result key rule. Open and open in
                // one block collapse to one entry, and the later one wins.
                String name = String.valueOf(entry.getKey()).trim().toLowerCase(Locale.ROOT);
                if (!(entry.getValue() instanceof List<?> list)) {
                    diagnostics.add(Diagnostic.warning(origin, where + " " + name,
                            "A sequence is a list of steps."));
                    continue;
                }
                List<ObjectSequence.Step> steps = new ArrayList<>();
                for (Object step : list) {
                    // A rejected step is left out and the remaining steps keep their order, so a
                    // sequence can end up empty.
                    ObjectSequence.Step read = step(step, origin, where + " " + name, diagnostics);
                    if (read != null) {
                        steps.add(read);
                    }
                }
                own.put(name, new ObjectSequence(name, steps));
            }
        }
        // The two tables are wrapped read-only and the diagnostics list is copied.
        return new Result(Collections.unmodifiableMap(objects),
                Collections.unmodifiableMap(sequences), List.copyOf(diagnostics));
    }

    /**
     * Reads one raw step, either a bare word or a single-key map, into a Step. On every rejection
     * it adds a warning and returns null.
     */
    private static ObjectSequence.Step step(Object raw, String origin, String where,
            List<Diagnostic> diagnostics) {
        // The standalone words.
        if (raw instanceof String word) {
            return switch (word.trim().toLowerCase(Locale.ROOT)) {
                case "settle" -> new ObjectSequence.Settle();
                case "remove" -> new ObjectSequence.Remove();
                // loop is accepted as another word for restart.
                case "restart", "loop" -> new ObjectSequence.Restart();
                default -> {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "Unknown step: " + word + "."));
                    yield null;
                }
            };
        }
        // A map with two keys, such as one holding both move and wait, is rejected whole, so each
        // step carries exactly one action.
        if (!(raw instanceof Map<?, ?> map) || map.size() != 1) {
            diagnostics.add(Diagnostic.warning(origin, where, "A step is one word (remove, restart,"
                    + " settle) or one key: state, seed, move, turn, size, wait, sound,"
                    + " command."));
            return null;
        }
        Map.Entry<?, ?> only = map.entrySet().iterator().next();
        String key = String.valueOf(only.getKey()).trim().toLowerCase(Locale.ROOT);
        Object value = only.getValue();
        // A non-map value leaves args empty, so every args.get returns null. move: 5, for
        // instance, then finds neither to nor by and is rejected.
        Map<?, ?> args = value instanceof Map<?, ?> m ? m : Map.of();
        switch (key) {
            case "state" -> {
                // The map form reads name and replay. replay counts only as the boolean true, so a
                // string "true" leaves it off.
                if (value instanceof Map<?, ?>) {
                    return new ObjectSequence.State(string(args.get("name")),
                            Boolean.TRUE.equals(args.get("replay")));
                }
                return new ObjectSequence.State(String.valueOf(value).trim(), false);
            }
            // replay: name is shorthand for a state step with replay turned on.
            case "replay" -> {
                return new ObjectSequence.State(String.valueOf(value).trim(), true);
            }
            case "seed" -> {
                // The cast cuts toward zero, so seed: 3.9 gives 3; an unreadable value gives 0
                // without a warning.
                return new ObjectSequence.Seed((int) number(value, 0));
            }
            case "wait" -> {
                return new ObjectSequence.Wait(ticks(value, origin, where, diagnostics));
            }
            case "move" -> {
                double[] to = vector(args.get("to"));
                double[] by = vector(args.get("by"));
                // This is true both when neither is given and when both are. A list that is not
                // exactly three items counts as not given.
                if ((to == null) == (by == null)) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "move: needs exactly one of to: [x, y, z] or by: [x, y, z]."));
                    return null;
                }
                return new ObjectSequence.Move(to, by, ticks(args.get("over"), origin, where,
                        diagnostics), easing(args.get("ease"), origin, where, diagnostics),
                        Boolean.TRUE.equals(args.get("async")));
            }
            case "turn" -> {
                // Each missing angle stays null rather than becoming 0, so the step records which
                // axes were written. by: true makes the angles relative.
                return new ObjectSequence.Turn(angle(args.get("yaw")), angle(args.get("pitch")),
                        angle(args.get("roll")), Boolean.TRUE.equals(args.get("by")),
                        ticks(args.get("over"), origin, where, diagnostics),
                        easing(args.get("ease"), origin, where, diagnostics),
                        Boolean.TRUE.equals(args.get("async")));
            }
            case "size" -> {
                if (!(value instanceof Map<?, ?>)) {
                    // The bare form, size: 3, is an absolute resize over 0 ticks with linear
                    // easing and no async. The map form instead defaults its easing to in_out.
                    return new ObjectSequence.Resize(number(value, 1), null, 0, Easing.LINEAR, false);
                }
                // A to or times value falls back to 1 only when present but unreadable; absence
                // stays null for the exactly-one check.
                Double to = args.get("to") == null ? null : number(args.get("to"), 1);
                Double times = args.get("times") == null ? null : number(args.get("times"), 1);
                if ((to == null) == (times == null)) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "size: needs exactly one of to: (blocks) or times: (a multiple)."));
                    return null;
                }
                return new ObjectSequence.Resize(to, times, ticks(args.get("over"), origin, where,
                        diagnostics), easing(args.get("ease"), origin, where, diagnostics),
                        Boolean.TRUE.equals(args.get("async")));
            }
            case "sound" -> {
                if (value instanceof Map<?, ?>) {
                    // A missing or unreadable volume or pitch falls back to 1, and the bare form
                    // sound: name uses 1 for both.
                    return new ObjectSequence.Sound(string(args.get("name")),
                            (float) number(args.get("volume"), 1),
                            (float) number(args.get("pitch"), 1));
                }
                return new ObjectSequence.Sound(String.valueOf(value).trim(), 1, 1);
            }
            case "command" -> {
                // One leading slash is dropped, so /say hi and say hi store the same command.
                return new ObjectSequence.Command(String.valueOf(value).trim()
                        .replaceFirst("^/", ""));
            }
            default -> {
                diagnostics.add(Diagnostic.warning(origin, where, "Unknown step: " + key + "."));
                return null;
            }
        }
    }

    /**
     * A duration: a bare number is ticks, a number with t is ticks, a number with s is seconds.
     * Twenty ticks is a second.
     */
    static int ticks(Object raw, String origin, String where, List<Diagnostic> diagnostics) {
        // An absent duration is 0 ticks, with no warning.
        if (raw == null) {
            return 0;
        }
        String text = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        double scale = 1;
        // The suffix is stripped before parsing. 2s becomes 2 × 20 = 40 ticks, while 40t and 40
        // both stay 40.
        if (text.endsWith("s")) {
            scale = 20;
            text = text.substring(0, text.length() - 1);
        } else if (text.endsWith("t")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            double value = Double.parseDouble(text) * scale;
            // The value is rounded to whole ticks, then clamped to 0..MAX_TICKS. 1.26s gives 25.2,
            // which rounds to 25; -5 gives 0; 900s gives 18000, which is cut to 12000.
            return (int) Math.max(0, Math.min(MAX_TICKS, Math.round(value)));
        } catch (NumberFormatException e) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    raw + " is not a time: write ticks (40) or seconds (2s)."));
            // Any text left unparsable, including a lone s or t, warns and counts as 0.
            return 0;
        }
    }

    /** One rule for every easing key: absent means in_out; a word that is not one warns and falls back to in_out. */
    private static Easing easing(Object raw, String origin, String where,
            List<Diagnostic> diagnostics) {
        if (raw == null) {
            return Easing.IN_OUT;
        }
        Optional<Easing> easing = Easing.of(String.valueOf(raw));
        if (easing.isEmpty()) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "ease: " + raw + " is not linear, in, out or in_out."));
        }
        return easing.orElse(Easing.IN_OUT);
    }

    /** A [x, y, z] list, or null when the step did not write one. */
    private static double[] vector(Object raw) {
        // Items are read with number, so an unreadable item becomes 0 instead of rejecting the
        // vector.
        if (raw instanceof List<?> list && list.size() == 3) {
            double[] out = new double[3];
            for (int i = 0; i < 3; i++) {
                out[i] = number(list.get(i), 0);
            }
            return out;
        }
        return null;
    }

    /** An angle was written or it was not; there is no 0-degree default to invent. */
    private static Float angle(Object raw) {
        return raw == null ? null : (float) number(raw, 0);
    }

    /**
     * A Number is used directly, and text is trimmed and parsed. Null or unparsable text silently
     * gives the fallback, so each caller chooses what a bad value means.
     */
    private static double number(Object raw, double fallback) {
        if (raw instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return raw == null ? fallback : Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String string(Object raw) {
        // Null becomes the empty string, so a map-form state or sound without name: still builds a
        // step, with an empty name.
        return raw == null ? "" : String.valueOf(raw).trim();
    }
}
