package ai.resourcepack.engine.core.skill;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One casting line as it was written, parsed so that a malformed one is caught
 * when the pack loads and not when a boss goes to use it.
 *
 * <p>Parsing is kept apart from running: this holds what a line refers to, and
 * running it is somebody else's business, which is also why a line may mention
 * a mechanic that is registered later.
 *
 * <p>The arguments are kept as written.
 */
final class SkillLine {

    /** {@code ~onAttack}, {@code ~onSignal:warcry}; absent for the default. */
    static final class Trigger {
        final String name;
        /**
         * May be null; problem checks for that before reading a timer interval.
         */
        final String arg;

        Trigger(String name, String arg) {
            this.name = name;
            this.arg = arg;
        }
    }

    /** A name with its arguments, used for targeters and conditions. */
    static final class Ref {
        final String name;
        final Args args;

        Ref(String name, Args args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            // Braces appear only when arguments were written: self with r=5 prints self{r=5}.
            return name + (args.raw.isEmpty() ? "" : "{" + args.raw + "}");
        }
    }

    /** A condition with its negation, where it is tested, and its action. */
    static final class Cond {
        final Ref ref;
        final boolean negate;
        final boolean onTrigger;
        /** The action written after the condition. */
        final String action;
        /** The action's argument, kept as written. */
        final String actionArg;

        Cond(Ref ref, boolean negate, boolean onTrigger, String action, String actionArg) {
            this.ref = ref;
            this.negate = negate;
            this.onTrigger = onTrigger;
            this.action = action;
            this.actionArg = actionArg;
        }

        @Override
        public String toString() {
            // Prints only the reference; negation and action are not shown.
            return ref.toString();
        }
    }

    /** A health guard on a line, in points or percent of maximum health. */
    static final class HealthMod {
        final Ranged range;
        final boolean once;

        HealthMod(Ranged range, boolean once) {
            this.range = range;
            this.once = once;
        }

        /** With {@code once} and a single value, passes at or below that value. */
        boolean test(double health, double max) {
            // A percentage runs 0 to 100, so 30 of 120 health is 25. A maximum of zero or less
            // counts as 0 percent and is never divided by.
            double value = range.percent ? (max <= 0 ? 0 : health / max) * 100.0 : health;
            // A single value with once acts as a ceiling: at 50, both 50 and 40 pass.
            if (once && range.low == range.high) return value <= range.high;
            return range.test(value);
        }
    }

    /** The parameters, keyed and in order, with the raw text they came from. */
    static final class Args {
        static final Args NONE = new Args(Map.of(), "");

        final Map<String, String> values;
        final String raw;

        Args(Map<String, String> values, String raw) {
            // Copied into an unmodifiable map that keeps insertion order.
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            this.raw = raw;
        }

        /** The first value found under the given keys, in the order they are tried. */
        String get(String... keys) {
            for (String key : keys) {
                // The asked key is lowercased, so only lowercase stored keys can be found.
                String value = values.get(key.toLowerCase(Locale.ROOT));
                if (value != null) return value;
            }
            return null;
        }

        boolean has(String... keys) {
            return get(keys) != null;
        }

        @Override
        public String toString() {
            return raw;
        }
    }

    final String mechanic;
    final Args args;
    final Ref targeter;
    final Trigger trigger;
    final List<Cond> conditions;
    final HealthMod health;
    final double chance;
    /** Exactly what was written, for the log. */
    final String text;
    /** Where it was written. */
    String source = "";

    SkillLine(String mechanic, Args args, Ref targeter, Trigger trigger,
              List<Cond> conditions, HealthMod health, double chance, String text) {
        this.mechanic = mechanic;
        this.args = args;
        this.targeter = targeter;
        this.trigger = trigger;
        // Copied, so later changes to the caller's list have no effect.
        this.conditions = List.copyOf(conditions);
        this.health = health;
        this.chance = chance;
        this.text = text;
    }

    /** The trigger that wakes it, which is {@code combat} when nobody wrote one. */
    String triggerName() {
        // Aliases are not folded here, unlike in MobSkillSet.trigger.
        return trigger == null ? "combat" : trigger.name;
    }

    @Override
    public String toString() {
        return text;
    }
}
