package ai.resourcepack.engine.core.item;

import ai.resourcepack.engine.api.DefinitionNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The states a held pack item shows while it is used: bows and crossbows draw,
 * crossbows hold an arrow or a rocket charged.
 *
 * <p>Each state is a model or a texture alone, a pull state may carry {@code at:}, a draw
 * fraction of 0 or more. Without one on a bow or a crossbow with exactly three pull states,
 * the vanilla draw thresholds are used; otherwise a missing {@code at:} is an even step
 * across the states. {@code charged:} covers an arrow in the crossbow, {@code charged-firework:}
 * a rocket when the two want different frames, a rocket otherwise reads {@code charged:}.
 */
final class UseStates {

    /** Vanilla bow draw thresholds. */
    private static final double[] BOW = {0.0, 0.65, 0.9};
    /** Vanilla crossbow load thresholds. */
    private static final double[] CROSSBOW = {0.0, 0.58, 1.0};

    /** One state the using or the charged item shows. */
    static final class Look {
        /** The pull fraction at which the state takes hold, {@code null} off the pull list. */
        final Double at;
        final String model;
        final String texture;

        Look(Double at, String model, String texture) {
            this.at = at;
            this.model = model;
            this.texture = texture;
        }
    }

    /** The pull states in order, the first shown the moment drawing starts. */
    final List<Look> pull;
    final Look charged;
    final Look firework;

    private UseStates(List<Look> pull, Look charged, Look firework) {
        this.pull = pull;
        this.charged = charged;
        this.firework = firework;
    }

    /**
     * Reads the {@code pull}, {@code charged} and {@code charged-firework} keys of a definition.
     * {@code null} when none of them names a state; a state that does not name exactly one
     * model or texture is left out with a problem.
     */
    static UseStates read(DefinitionNode body, List<String> problems) {
        // Whether the definition names a model decides if a bare string state is read as a model
        // or as a texture.
        boolean modelled = body.raw("model") != null;
        List<Look> pull = new ArrayList<>();
        Object raw = body.raw("pull");
        // Anything but a list under pull: is reported and no pull state is read, but charged
        // states are still read.
        if (raw instanceof List<?> entries) {
            for (Object entry : entries) {
                Look look = look(entry, modelled, "pull", problems);
                if (look != null) {
                    pull.add(look);
                }
            }
        } else if (raw != null) {
            problems.add("pull: is a list, one entry per state, the first shown the moment drawing starts.");
        }
        Look charged = look(body.raw("charged"), modelled, "charged", problems);
        Look firework = look(body.raw("charged-firework"), modelled, "charged-firework", problems);
        // Only a definition naming no state at all gives null; a single charged state is enough to
        // return an instance.
        if (pull.isEmpty() && charged == null && firework == null) {
            return null;
        }
        return new UseStates(Collections.unmodifiableList(pull), charged, firework);
    }

    private static Look look(Object raw, boolean modelled, String key, List<String> problems) {
        if (raw == null) {
            return null;
        }
        if (raw instanceof Map<?, ?> map) {
            DefinitionNode node = DefinitionNode.of(map);
            // A map with none of at:, model: or texture: is taken whole as a model definition,
            // wrapped under a model: key for ItemDefinitions.model.
            if (!node.has("at") && !node.has("model") && !node.has("texture")) {
                return new Look(null, ItemDefinitions.model(DefinitionNode.of(Map.of("model", map))), null);
            }
            Double at = null;
            if (node.has("at")) {
                at = node.decimal("at").orElse(null);
                // A value that is not a decimal, or is negative, NaN or infinite, drops the whole
                // state rather than just its at:.
                if (at == null || at < 0 || at.isNaN() || at.isInfinite()) {
                    problems.add(key + ": at: " + node.raw("at") + " is not a number of 0 or more. "
                            + "The state was left out.");
                    return null;
                }
                // Off the pull list, at: is dropped with a problem but the state is kept.
                if (!key.equals("pull")) {
                    problems.add(key + ": at: means nothing here, only on a pull state. It was ignored.");
                    at = null;
                }
            }
            String model = node.has("model") ? ItemDefinitions.model(node) : null;
            String texture = node.string("texture").map(UseStates::texture).orElse(null);
            // Both or neither of model: and texture: is rejected.
            if ((model == null) == (texture == null)) {
                problems.add(key + ": each state is a model: or a texture:, exactly one. The state was left out.");
                return null;
            }
            return new Look(at, model, texture);
        }
        String name = String.valueOf(raw).trim();
        // A list would stringify to non-empty text, so it is rejected by type as well as by
        // emptiness.
        if (name.isEmpty() || raw instanceof List) {
            problems.add(key + ": " + raw + " is not a model or a texture. The state was left out.");
            return null;
        }
        // A bare name follows the item: a model when the definition has model:, otherwise a
        // texture.
        return modelled ? new Look(null, name, null) : new Look(null, null, texture(name));
    }

    /**
     * Drops a .png suffix and puts a bare name under item/, so "blade.png" becomes "item/blade",
     * while a name with / or : is kept as written.
     */
    private static String texture(String name) {
        String trimmed = name.trim();
        if (trimmed.endsWith(".png")) {
            trimmed = trimmed.substring(0, trimmed.length() - 4);
        }
        return trimmed.contains("/") || trimmed.contains(":") ? trimmed : "item/" + trimmed;
    }

    static boolean chargeable(String material) {
        return material.toUpperCase(Locale.ROOT).equals("CROSSBOW");
    }

    static boolean legacyPullable(String material) {
        String upper = material.toUpperCase(Locale.ROOT);
        return upper.equals("BOW") || upper.equals("CROSSBOW");
    }

    /** Each pull state's fraction, the marked or the kind's vanilla thresholds or an even step. */
    static double[] thresholds(String material, List<Look> pull) {
        String upper = material.toUpperCase(Locale.ROOT);
        // Vanilla thresholds apply only with exactly three states; a state's own at: still wins
        // over them.
        double[] vanilla = pull.size() == 3 && upper.equals("BOW") ? BOW
                : pull.size() == 3 && upper.equals("CROSSBOW") ? CROSSBOW : null;
        double[] out = new double[pull.size()];
        for (int i = 0; i < out.length; i++) {
            Double at = pull.get(i).at;
            // The even step is i / size, so four unmarked states get 0, 0.25, 0.5 and 0.75.
            out[i] = at != null ? at : vanilla != null ? vanilla[i] : (double) i / out.length;
        }
        return out;
    }

    /**
     * The item model definition wrapping {@code base}: the using-item condition around the base
     * look, and the charge selector, when a charged state is named, around that.
     */
    static String definition(String base, String material, List<String> pullRefs, double[] at, String chargedRef, String fireworkRef) {
        String out = base;
        if (!pullRefs.isEmpty()) {
            // A crossbow reads its own pull property; other items scale the use duration by 0.05,
            // turning ticks into seconds at 20 ticks per second.
            String property = chargeable(material)
                    ? "\"property\":\"minecraft:crossbow/pull\""
                    : "\"property\":\"minecraft:use_duration\",\"scale\":0.05";
            StringBuilder pulled = new StringBuilder("{\"type\":\"minecraft:range_dispatch\",")
                    .append(property).append(",\"entries\":[");
            // The first state is the fallback and gets no threshold, so at[0] is never read; at
            // must hold at least as many values as pullRefs.
            for (int i = 1; i < pullRefs.size(); i++) {
                if (i > 1) {
                    pulled.append(',');
                }
                pulled.append("{\"threshold\":").append(number(at[i]))
                        .append(",\"model\":").append(model(pullRefs.get(i))).append('}');
            }
            pulled.append("],\"fallback\":").append(model(pullRefs.get(0))).append('}');
            // The base look stays on_false, so the item looks unchanged when not in use.
            out = "{\"type\":\"minecraft:condition\",\"property\":\"minecraft:using_item\""
                    + ",\"on_true\":" + pulled + ",\"on_false\":" + out + "}";
        }
        // The charge selector wraps the using-item condition, so a charged look wins even while
        // the item is in use.
        if (chargedRef != null || fireworkRef != null) {
            List<String> cases = new ArrayList<>();
            if (chargedRef != null) {
                cases.add("{\"when\":\"arrow\",\"model\":" + model(chargedRef) + "}");
            }
            // With no charged-firework: state, a rocket shows the charged one.
            String rocket = fireworkRef != null ? fireworkRef : chargedRef;
            cases.add("{\"when\":\"rocket\",\"model\":" + model(rocket) + "}");
            out = "{\"type\":\"minecraft:select\",\"property\":\"minecraft:charge_type\""
                    + ",\"cases\":[" + String.join(",", cases) + "],\"fallback\":" + out + "}";
        }
        return out;
    }

    /**
     * The same look as {@link #definition}, as legacy override predicates, each paired with
     * its model reference: the pull states in order, then the charged ones.
     */
    static List<String[]> legacyPredicates(List<String> pullRefs, double[] at, String chargedRef, String fireworkRef) {
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < pullRefs.size(); i++) {
            // The first state matches on pulling alone; later ones add their pull threshold.
            String predicate = i == 0 ? "\"pulling\": 1" : "\"pulling\": 1, \"pull\": " + number(at[i]);
            out.add(new String[] {predicate, pullRefs.get(i)});
        }
        if (chargedRef != null) {
            out.add(new String[] {"\"charged\": 1", chargedRef});
        }
        // The firework entry comes after the plain charged one, since a rocket also matches
        // "charged": 1 and the later matching override is the one applied.
        String rocket = fireworkRef != null ? fireworkRef : chargedRef;
        if (rocket != null) {
            out.add(new String[] {"\"charged\": 1, \"firework\": 1", rocket});
        }
        return out;
    }

    private static String model(String ref) {
        return "{\"type\":\"minecraft:model\",\"model\":\"" + ref + "\"}";
    }

    static String number(double value) {
        // Prints no trailing zeros or exponent: 0.90 gives "0.9", 1.0 gives "1", 1.0E-4 gives
        // "0.0001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
