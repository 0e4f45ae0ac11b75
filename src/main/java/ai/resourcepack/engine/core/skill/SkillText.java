package ai.resourcepack.engine.core.skill;

import java.util.Locale;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Placeholder expansion for skill text. Two forms are understood: {@code <scope.field>} and
 * {@code {scope_field}}, plus the {@code <&..>} escapes. Placeholders the resolver does not know are
 * left as written, so a literal {@code {something}} in flavour text stays intact.
 */
final class SkillText {

    private SkillText() {}

    /**
     * The scope must be letters followed by a dot, so escapes such as <&sq> never match here and
     * survive until the escape pass.
     */
    private static final Pattern ANGLE = Pattern.compile("<([a-zA-Z]+)\\.([a-zA-Z0-9_.%-]+)>");
    private static final Pattern BRACE = Pattern.compile(
            "\\{(caster|self|mob|target|trigger|skill)_([a-zA-Z0-9_.%]+)}");

    /** All the escapes; an unknown one is left as a literal. */
    private static final java.util.Map<String, String> ESCAPES = java.util.Map.ofEntries(
            java.util.Map.entry("<&sq>", "'"), java.util.Map.entry("<&da>", "-"),
            java.util.Map.entry("<&sc>", ";"), java.util.Map.entry("<&eq>", "="),
            java.util.Map.entry("<&co>", ":"), java.util.Map.entry("<&lb>", "["),
            java.util.Map.entry("<&rb>", "]"), java.util.Map.entry("<&lc>", "{"),
            java.util.Map.entry("<&rc>", "}"), java.util.Map.entry("<&bs>", "\\"),
            java.util.Map.entry("<&cm>", ","), java.util.Map.entry("<&sp>", " "),
            java.util.Map.entry("<&ds>", "$"), java.util.Map.entry("<&nl>", "\n"));

    /**
     * Expand placeholders, leaving unknown ones verbatim.
     *
     * @param resolve scope+field callback (scope lowercased, with self/mob mapped to caster; field lowercased
     *                with underscores turned into dots); returns null when it doesn't know, which keeps the
     *                placeholder as written
     */
    static String fill(String text, BiFunction<String, String, String> resolve) {
        // Null comes back as null. Text with neither '<' nor '{' cannot hold a placeholder or an
        // escape, so it is returned untouched without running either regex.
        if (text == null || (text.indexOf('<') < 0 && text.indexOf('{') < 0)) {
            return text;
        }
        // Angle placeholders expand before brace ones, so a resolved value that itself contains
        // {caster_x} is expanded by the second pass.
        String out = replace(ANGLE, text, resolve);
        out = replace(BRACE, out, resolve);
        // The escapes run last, so escapes inside substituted values are expanded too.
        if (out.contains("<&")) {
            // No replacement contains '<' or '&', so no new escape can form, and the unspecified
            // Map.ofEntries iteration order does not change the result.
            for (java.util.Map.Entry<String, String> e : ESCAPES.entrySet()) {
                out = out.replace(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static String replace(Pattern pattern, String text, BiFunction<String, String, String> resolve) {
        Matcher m = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String scope = m.group(1).toLowerCase(Locale.ROOT);
            if (scope.equals("self") || scope.equals("mob")) {
                scope = "caster"; // both are aliases of the caster
            }
            // For example, {caster_max_hp} resolves as ("caster", "max.hp") and <Mob.HP> as
            // ("caster", "hp"). The brace scope is matched in lowercase only.
            String value = resolve.apply(scope, m.group(2).toLowerCase(Locale.ROOT).replace('_', '.'));
            // quoteReplacement keeps '$' and '\' in values literal instead of treating them as
            // group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The field vocabulary for any entity; null for an unknown field. */
    static String field(org.bukkit.entity.Entity entity, String field, String stance) {
        if (entity == null) {
            return null;
        }
        org.bukkit.Location at = entity.getLocation();
        // The field arrives lowercased with underscores already turned into dots, which is why the
        // cases use "l.x" and "max.hp".
        return switch (field) {
            case "name", "displayname", "dn" -> name(entity);
            case "uuid" -> entity.getUniqueId().toString();
            case "type" -> entity.getType().name().toLowerCase(Locale.ROOT);
            case "hp", "health" ->
                    number(entity instanceof org.bukkit.entity.LivingEntity le ? le.getHealth() : 0);
            case "mhp", "maxhp", "max.hp", "maxhealth" ->
                    number(entity instanceof org.bukkit.entity.LivingEntity le ? SkillMath.maxHealth(le) : 0);
            case "php", "hp%", "percenthealth" -> {
                if (entity instanceof org.bukkit.entity.LivingEntity le) {
                    double max = SkillMath.maxHealth(le);
                    // The guard avoids dividing by a zero maximum. For example, 15 of 20 health
                    // gives "75".
                    yield number(max <= 0 ? 0 : le.getHealth() / max * 100);
                }
                yield "0";
            }
            case "stance" -> stance == null ? "" : stance;
            case "l.x", "x" -> number(at.getX());
            case "l.y", "y" -> number(at.getY());
            case "l.z", "z" -> number(at.getZ());
            case "l.w", "world" -> at.getWorld() == null ? "" : at.getWorld().getName();
            default -> null;
        };
    }

    static String name(org.bukkit.entity.Entity entity) {
        // A player always shows the account name, even when a custom name is set.
        if (entity instanceof org.bukkit.entity.Player p) {
            return p.getName();
        }
        String custom = entity.getCustomName();
        if (custom != null && !custom.isEmpty()) {
            return custom;
        }
        // For example, ZOMBIE_VILLAGER becomes "Zombie villager".
        String type = entity.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(type.charAt(0)) + type.substring(1);
    }

    /** Whole numbers print whole; everything else keeps one decimal. */
    static String number(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // Halves round upward. 7.25 prints "7.3" and -7.25 prints "-7.2". NaN fails the
        // whole-number test and prints "0.0".
        return String.valueOf(Math.round(value * 10) / 10.0);
    }
}
