package ai.resourcepack.engine.core.skill;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mechanics, targeters and conditions a skill line can name, each under its
 * name and aliases, all folded to lower case.
 *
 * <p>Built-ins are installed when the runtime starts; other plugins add theirs
 * through {@code MobSkills} at any time, so the tables are concurrent.
 */
final class SkillRegistry implements SkillDefinitions.Names {

    /** Something a line does to its targets. */
    @FunctionalInterface
    interface Mechanic {
        void run(SkillContext context, SkillLine line, List<Object> targets);

        /** Whether a line without a targeter aims at the caster rather than the trigger. */
        default boolean selfByDefault() {
            return false;
        }
    }

    /** Who or where a line aims: entities and locations. */
    @FunctionalInterface
    interface Targeter {
        List<Object> find(SkillCastImpl cast);
    }

    /** A test on the cast's subject. */
    @FunctionalInterface
    interface Condition {
        boolean test(SkillCastImpl cast);
    }

    private final Map<String, Mechanic> mechanics = new ConcurrentHashMap<>();
    private final Map<String, Targeter> targeters = new ConcurrentHashMap<>();
    private final Map<String, Condition> conditions = new ConcurrentHashMap<>();

    SkillRegistry() {
        // SkillRuntime.execute waits on these itself; named here so their lines load, and doing
        // nothing when one stands alone on a mob's trigger.
        mechanic((context, line, targets) -> { }, "delay", "wait");
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static <T> void put(Map<String, T> into, T impl, String name, String... aliases) {
        // A later registration under the same name replaces the earlier one.
        into.put(key(name), impl);
        for (String alias : aliases) into.put(key(alias), impl);
    }

    void mechanic(Mechanic impl, String name, String... aliases) {
        put(mechanics, impl, name, aliases);
    }

    void targeter(Targeter impl, String name, String... aliases) {
        put(targeters, impl, name, aliases);
    }

    void condition(Condition impl, String name, String... aliases) {
        put(conditions, impl, name, aliases);
    }

    Mechanic findMechanic(String name) {
        return mechanics.get(key(name));
    }

    Targeter findTargeter(String name) {
        return targeters.get(key(name));
    }

    Condition findCondition(String name) {
        return conditions.get(key(name));
    }

    /** How many mechanic names, aliases included, are known. */
    int mechanics() {
        return mechanics.size();
    }

    @Override
    public boolean mechanic(String name) {
        return findMechanic(name) != null;
    }

    @Override
    public boolean targeter(String name) {
        return findTargeter(name) != null;
    }

    @Override
    public boolean condition(String name) {
        return findCondition(name) != null;
    }

    /** Two names are the same when they name one registered mechanic (or targeter). */
    @Override
    public boolean same(String name, String as, boolean targeter) {
        Object one = targeter ? findTargeter(name) : findMechanic(name);
        Object other = targeter ? findTargeter(as) : findMechanic(as);
        if (one != null && other != null) return one == other;
        return SkillDefinitions.Names.super.same(name, as, targeter);
    }
}
