package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.EntityType;

/**
 * Reads the {@code Skills:} list off an entity and validates the {@code SKILL}
 * kind under {@code skills/}.
 *
 * <p>Nothing here refuses to load. A line the engine cannot run logs a warning
 * and is skipped, so one bad line does not cost a mob the rest of its skills.
 *
 * <p>A name that is not registered yet is kept and reported, so it runs once the
 * plugin that adds it has registered it. A namespaced name is treated as
 * another plugin's. What is dropped is text that does not parse, a bare name
 * nothing knows, a trigger that does not exist and a timer without a valid
 * interval.
 *
 * <p>Lines in a mob carry their own triggers. A metaskill is a castable skill;
 * its lines run when it is cast, so a trigger on one of them is ignored.
 */
public final class SkillDefinitions {

    /** The most skill lines one list may hold; the rest are skipped. */
    public static final int MAX_LINES = 64;

    /** Which mechanic, targeter and condition names are registered. */
    public interface Names {
        boolean mechanic(String name);
        boolean targeter(String name);
        boolean condition(String name);

        /**
         * Whether {@code name} is {@code as}; by default a trimmed,
         * case-insensitive comparison.
         */
        default boolean same(String name, String as, boolean targeter) {
            return name != null && name.trim().equalsIgnoreCase(as);
        }
    }

    /**
     * Trigger names accepted by {@code ~on}, with their aliases folded to one
     * name each.
     */
    static final Map<String, String> TRIGGERS = triggers();

    /** The mechanics a pack aimed at unknown servers may use, and no others. */
    static final List<String> STRANGER_MECHANICS = List.of(
            "skill", "animate", "damage", "heal", "throw", "pull", "leap", "lunge",
            "potion", "ignite", "summon", "setstance", "vfx", "sound", "particles",
            "message", "sendtitle", "shoot", "explosion", "lightning", "tint", "speed",
            "shield", "teleport");
    /** Where a pack for unknown servers may aim. */
    static final List<String> STRANGER_TARGETERS = List.of("self", "target", "trigger",
            "playersinradius", "livinginradius", "nearestplayer", "livingincone",
            "selflocation", "targetlocation", "forward", "ring", "randomlocationsnearcaster");

    /** Condition actions whose argument names a skill to cast. */
    private static final Set<String> CASTING_ACTIONS =
            Set.of("cast", "castinstead", "orelsecast");

    /**
     * Why a synced pack may not use this line on strangers' servers, or
     * {@code null} when it may.
     *
     * <p>Only the listed mechanics and targeters are allowed, summons only of
     * living creatures that are not players or bosses, and skill references only
     * into the studio namespace. Inline skills are checked line by line, and the
     * skills a condition casts are checked like any other reference.
     */
    public static String strangerRefusal(String raw, boolean condition, Names names) {
        return strangerRefusal(raw, condition, names, 0);
    }

    private static String strangerRefusal(String raw, boolean condition, Names names, int depth) {
        // Depth rises by one for each level of inline skill, so the outermost line is depth 0 and
        // a ninth nested level is refused instead of recursing further.
        if (depth > 8) return "inline skills nested too deep";
        SkillParser.Parsed parsed = condition
                ? SkillParser.condition(raw, false) : SkillParser.parse(raw);
        if (parsed.line == null) return "it does not parse";
        SkillLine line = parsed.line;

        // A condition-only line has no mechanic or targeter, so only its conditions are checked
        // below.
        if (!condition) {
            String mechanic = line.mechanic;
            // Delay and wait are allowed though not listed, and are matched exactly as written,
            // not through names.same.
            boolean waits = mechanic.equals("delay") || mechanic.equals("wait");
            // Each allowed name is compared through names.same, so its trimming and case rule
            // decide the match.
            if (!waits && STRANGER_MECHANICS.stream().noneMatch(allowed -> names.same(mechanic, allowed, false))) {
                return mechanic + " is not a mechanic a synced pack may use here";
            }
            if (names.same(mechanic, "summon", false)) {
                // The first of type, t, mob and m that is present names the creature.
                String why = strangerSummon(line.args.get("type", "t", "mob", "m"));
                if (why != null) return why;
            }
            if (names.same(mechanic, "skill", false)) {
                String why = strangerSkillRef(line.args.get("skill", "s", "meta", "m", "metaskill", ""),
                        names, depth);
                if (why != null) return why;
            }
            // Any argument, whatever its key, whose value starts with '[' is read as an inline
            // skill and checked one level deeper.
            for (String value : line.args.values.values()) {
                String why = strangerInline(value, names, depth);
                if (why != null) return why;
            }
            if (line.targeter != null) {
                String targeter = line.targeter.name;
                // Targeters are compared with the targeter flag set in names.same.
                if (STRANGER_TARGETERS.stream().noneMatch(allowed -> names.same(targeter, allowed, true))) {
                    return "@" + targeter + " is not a targeter a synced pack may use here";
                }
                for (String value : line.targeter.args.values.values()) {
                    String why = strangerInline(value, names, depth);
                    if (why != null) return why;
                }
            }
        }
        for (SkillLine.Cond cond : line.conditions) {
            // The action is matched exactly against the lowercase set.
            if (CASTING_ACTIONS.contains(cond.action)) {
                String why = strangerSkillRef(cond.actionArg, names, depth);
                if (why != null) return why;
            }
            // A condition's arguments are checked even for a condition-only line.
            for (String value : cond.ref.args.values.values()) {
                String why = strangerInline(value, names, depth);
                if (why != null) return why;
            }
        }
        return null;
    }

    private static String strangerSummon(String type) {
        // With no type written there is nothing to refuse here.
        if (type == null || type.isBlank()) return null;
        String text = type.trim().toLowerCase(Locale.ROOT);
        // Only the minecraft: prefix is stripped. Any other namespace matches no vanilla type and
        // is let through below.
        if (text.startsWith("minecraft:")) text = text.substring("minecraft:".length());
        EntityType vanilla = null;
        for (EntityType candidate : EntityType.values()) {
            if (candidate.name().equalsIgnoreCase(text)) vanilla = candidate;
        }
        // A type that is no vanilla entity, such as a pack's own mob, is not refused here.
        if (vanilla == null) return null;
        // Anything not alive is refused, as are the player, the wither, the ender dragon and the
        // armor stand. These four are compared by constant name.
        boolean safe = vanilla.isAlive() && vanilla != EntityType.PLAYER
                && !vanilla.name().equals("WITHER")
                && !vanilla.name().equals("ENDER_DRAGON")
                && !vanilla.name().equals("ARMOR_STAND");
        return safe ? null
                : "summon{type=" + type.trim() + "} is not a creature a synced pack may summon here";
    }

    /**
     * Refuses a reference to a skill in any namespace but the studio's. An
     * inline skill is checked line by line; a bare name is allowed.
     */
    private static String strangerSkillRef(String ref, Names names, int depth) {
        if (ref == null || ref.isBlank()) return null;
        String text = ref.trim();
        // Text in square brackets is an inline skill, so each of its lines is checked in place of
        // the text as a name.
        if (text.startsWith("[")) {
            return strangerInline(text, names, depth);
        }
        String lower = text.toLowerCase(Locale.ROOT);
        int colon = lower.indexOf(':');
        // The namespace is compared in lower case. Studio:fireball and a bare fireball pass;
        // other:fireball is refused.
        if (colon < 0 || lower.substring(0, colon).equals("studio")) {
            return null;
        }
        return "it calls " + text + ", which is the server's own";
    }

    private static String strangerInline(String value, Names names, int depth) {
        // Only a value whose trimmed text opens with '[' is an inline skill; anything else passes.
        if (value == null || !value.trim().startsWith("[")) return null;
        for (String piece : SkillParser.inline(value.trim())) {
            String why = strangerRefusal(piece, false, names, depth + 1);
            if (why != null) return why;
        }
        return null;
    }

    private static Map<String, String> triggers() {
        // Each canonical name maps to itself, so looking up either a canonical name or an alias
        // yields the canonical one.
        Map<String, String> map = new HashMap<>();
        for (String name : List.of("spawn", "load", "spawnorload", "death", "attack", "damaged",
                "timer", "interact", "combat", "entercombat", "dropcombat", "changetarget",
                "playerkill", "kill", "shoot", "projectilehit", "signal")) {
            map.put(name, name);
        }
        // Every alias must map to one of the canonical names above, because problem lists the
        // map's values as the valid triggers.
        map.put("hurt", "damaged");
        map.put("damage", "damaged");
        map.put("killplayer", "playerkill");
        map.put("target", "changetarget");
        map.put("ontarget", "changetarget");
        map.put("rightclick", "interact");
        map.put("use", "interact");
        map.put("killed", "death");
        map.put("tick", "timer");
        map.put("bowshoot", "shoot");
        map.put("shootbow", "shoot");
        map.put("projectileland", "projectilehit");
        map.put("hit", "projectilehit");
        map.put("projectile", "projectilehit");
        // Immutable, so the shared static table cannot change at run time.
        return Map.copyOf(map);
    }

    /** Everything one pass over the definitions found. */
    public static final class Result {
        final Map<ContentId, MobSkillSet> mobs;
        final Map<ContentId, Metaskill> metaskills;
        final List<Diagnostic> diagnostics;

        Result(Map<ContentId, MobSkillSet> mobs, Map<ContentId, Metaskill> metaskills,
               List<Diagnostic> diagnostics) {
            // Copied, so the result cannot change after it is built.
            this.mobs = Map.copyOf(mobs);
            this.metaskills = Map.copyOf(metaskills);
            this.diagnostics = List.copyOf(diagnostics);
        }

        public List<Diagnostic> diagnostics() { return diagnostics; }

        /**
         * Counts only mob lines, not metaskill lines. One mob with 3 lines and 2 metaskills gives
         * "1 mob with 3 skill lines, 2 metaskills".
         */
        public String summary() {
            int lines = 0;
            for (MobSkillSet set : mobs.values()) lines += set.lines.size();
            return mobs.size() + " mob" + (mobs.size() == 1 ? "" : "s")
                    + " with " + lines + " skill line" + (lines == 1 ? "" : "s")
                    + ", " + metaskills.size() + " metaskill"
                    + (metaskills.size() == 1 ? "" : "s");
        }
    }

    /**
     * Parse every entity's {@code Skills:} and every skill definition.
     *
     * <p>Every name is asked of {@code names}. A name it does not know is kept
     * and reported when it is namespaced or merely unregistered; only what
     * {@link #problem} rejects is dropped.
     */
    public static Result parse(LoadReport loaded, Names names) {
        Map<ContentId, MobSkillSet> mobs = new LinkedHashMap<>();
        Map<ContentId, Metaskill> metaskills = new LinkedHashMap<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // No report gives an empty result, not null.
        if (loaded == null) return new Result(mobs, metaskills, diagnostics);

        for (ContentDefinition definition : loaded.definitions(ContentKind.ENTITY)) {
            DefinitionNode body = definition.body();
            // When both spellings are present, the lowercase skills wins.
            Object raw = body.has("skills") ? body.raw("skills") : body.raw("Skills");
            boolean threat = threatTable(body);
            // Variables are read before the skip below, so a malformed variables: block is
            // reported even for a mob that has nothing else.
            Map<String, String> variables = variables(body, definition.origin(),
                    definition.id().path(), diagnostics);
            // A mob with no skills key, no threat table and no variables gets no entry.
            if (raw == null && !threat && variables.isEmpty()) continue;
            String where = definition.id().path() + ".skills";
            List<SkillLine> lines = raw == null ? List.of()
                    : lines(raw, definition.origin(), where, names, true, diagnostics);
            String stance = body.string("stance").orElse(null);
            // Checked again after parsing, since every line may have been dropped. A stance alone
            // is then enough to keep the entry.
            if (lines.isEmpty() && stance == null && !threat && variables.isEmpty()) continue;
            mobs.put(definition.id(),
                    new MobSkillSet(lines, stance, threat, variables));
        }

        for (ContentDefinition definition : loaded.definitions(ContentKind.SKILL)) {
            // A definition without Skills: comes back empty and is not added.
            metaskill(definition.id(), definition.body().values(), definition.origin(),
                    names, diagnostics).ifPresent(skill -> metaskills.put(skill.id, skill));
        }
        return new Result(mobs, metaskills, diagnostics);
    }

    /**
     * This parse with a plugin's lines laid over it.
     *
     * <p>A mob the plugin names loses its authored skill set and takes the
     * pushed lines and stance instead; with neither, it is left without one.
     * Pushed metaskills are added under {@code namespace}, replacing authored
     * ones of the same id.
     */
    public static Result withPushed(Result authored, String namespace,
                                    Map<ContentId, List<String>> lines,
                                    Map<ContentId, String> stances,
                                    Map<String, Map<String, Object>> metaskills,
                                    String origin, Names names) {
        Map<ContentId, MobSkillSet> mobs = new LinkedHashMap<>(authored.mobs);
        Map<ContentId, Metaskill> skills = new LinkedHashMap<>(authored.metaskills);
        List<Diagnostic> diagnostics = new ArrayList<>(authored.diagnostics);

        // Every id with pushed lines or a pushed stance, the ids from lines first.
        Set<ContentId> ids = new LinkedHashSet<>(lines.keySet());
        ids.addAll(stances.keySet());
        for (ContentId id : ids) {
            List<String> written = lines.getOrDefault(id, List.of());
            // Pushed lines are graded as mob lines, so their triggers are checked, and their
            // diagnostics join the authored ones.
            List<SkillLine> parsed = lines(new ArrayList<>(written), origin,
                    id.path() + ".skills", names, true, diagnostics);
            String stance = stances.get(id);
            // Removed first, so a mob the plugin names never keeps its authored set, even when
            // nothing is pushed for it.
            mobs.remove(id);
            if (parsed.isEmpty() && stance == null) continue;
            // The two-argument set carries no threat table and no variables, so those authored
            // settings do not survive a push.
            mobs.put(id, new MobSkillSet(parsed, stance));
        }

        // The name is lowercased into the id. A name ContentId.of does not accept gives an empty
        // Optional and is dropped with no diagnostic here. A later put replaces an authored
        // metaskill of the same id.
        metaskills.forEach((name, body) -> ContentId
                .of(namespace, name.toLowerCase(Locale.ROOT))
                .flatMap(id -> metaskill(id, body, origin, names, diagnostics))
                .ifPresent(skill -> skills.put(skill.id, skill)));
        return new Result(mobs, skills, diagnostics);
    }

    /**
     * Whether this mob uses a threat table, under any of the spellings the key
     * is written in, at the top level or under {@code modules}.
     */
    static boolean threatTable(DefinitionNode body) {
        for (String key : List.of("threat-table", "ThreatTable", "threat")) {
            // Any of the three top-level keys set true is enough; they are tried in this order.
            if (body.bool(key).orElse(false)) return true;
        }
        // The lowercase modules wins when both spellings are present.
        Object modules = body.has("modules") ? body.raw("modules") : body.raw("Modules");
        if (modules instanceof Map) {
            DefinitionNode node = DefinitionNode.of((Map) modules);
            // Only ThreatTable and threat-table count here, not threat. A written ThreatTable
            // decides even when threat-table says otherwise.
            return node.bool("ThreatTable").orElse(node.bool("threat-table").orElse(false));
        }
        return false;
    }

    /**
     * The {@code variables:} block of one mob, with its keys folded to the form
     * the substitution reads.
     *
     * <p>A scalar is kept as text. A nested map or list is left out, because a
     * variable becomes text inside a skill line.
     */
    static Map<String, String> variables(DefinitionNode body, String origin, String where,
                                         List<Diagnostic> diagnostics) {
        Object raw = body.has("variables") ? body.raw("variables") : body.raw("Variables");
        if (raw == null) return Map.of();
        if (!(raw instanceof Map)) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "variables: is not a map. Try variables: {phase: 1}."));
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        ((Map<?, ?>) raw).forEach((key, value) -> {
            // A null key or value is left out without a warning.
            if (key == null || value == null) return;
            if (value instanceof Map || value instanceof List) return;
            // Two keys that fold to the same name keep the later value.
            out.put(SkillState.varName(key.toString()), value.toString());
        });
        return out;
    }

    // ---- metaskills --------------------------------------------------------

    static Optional<Metaskill> metaskill(ContentId id, Map<String, Object> body,
                                         String origin, Names names,
                                         List<Diagnostic> diagnostics) {
        Map<String, Object> keys = new HashMap<>();
        // Keys are lowercased with - and _ removed, so Target-Conditions, target_conditions and
        // TargetConditions all read as targetconditions. When two keys fold alike, whichever the
        // body yields last wins.
        body.forEach((key, value) -> keys.put(
                key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", ""), value));
        String where = id.path();

        Object skills = keys.get("skills");
        if (skills == null) {
            // No lines, no behaviour. A skill that does nothing is worth
            // naming, but not a load error.
            diagnostics.add(Diagnostic.warning(origin, where,
                    "A metaskill with no Skills: list does nothing."));
            return Optional.empty();
        }
        // Graded as metaskill lines: their triggers are not validated, only reported as ignored.
        List<SkillLine> lines = lines(skills, origin, where + ".Skills", names, false, diagnostics);

        double cooldown = 0;
        Object written = keys.get("cooldown");
        if (written != null) {
            try {
                // A negative cooldown is clamped, so -3 becomes 0 and 2.5 stays 2.5. An unreadable
                // one leaves 0.
                cooldown = Math.max(0, Double.parseDouble(written.toString().trim()));
            } catch (NumberFormatException e) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "Cooldown: " + written + " is not a number of seconds."));
            }
        }

        // Only TriggerConditions are parsed as tested on the trigger. OnCooldownSkill is trimmed
        // text or null. CancelIfNoTargets is true only for the text true, in any case; anything
        // else, a missing key included, is false.
        return Optional.of(new Metaskill(id, cooldown,
                conditions(keys.get("conditions"), false, origin, where + ".Conditions", names, diagnostics),
                conditions(keys.get("targetconditions"), false, origin, where + ".TargetConditions", names, diagnostics),
                conditions(keys.get("triggerconditions"), true, origin, where + ".TriggerConditions", names, diagnostics),
                lines,
                keys.get("oncooldownskill") == null ? null : keys.get("oncooldownskill").toString().trim(),
                Boolean.parseBoolean(String.valueOf(keys.getOrDefault("cancelifnotargets", "false"))),
                origin));
    }

    private static List<SkillLine.Cond> conditions(Object raw, boolean onTrigger,
                                                   String origin, String where,
                                                   Names names, List<Diagnostic> diagnostics) {
        List<SkillLine.Cond> out = new ArrayList<>();
        if (raw == null) return out;
        // A single value is taken as a one-item list.
        List<?> list = raw instanceof List<?> l ? l : List.of(raw);
        for (int i = 0; i < list.size(); i++) {
            String text = String.valueOf(list.get(i));
            SkillParser.Parsed parsed = SkillParser.condition(text, onTrigger);
            if (!parsed.ok()) {
                // Positions in the path count from 1.
                diagnostics.add(Diagnostic.warning(origin, where + "[" + (i + 1) + "]",
                        parsed.error + " Skipped: " + text));
                continue;
            }
            // A parse that is ok is taken to hold the condition as its first entry.
            SkillLine.Cond cond = parsed.line.conditions.get(0);
            // Any name that names does not know is dropped here, namespaced or not, unlike in a
            // skill line.
            if (!names.condition(cond.ref.name)) {
                // A condition that does not exist never passes, so it is
                // reported and left out.
                diagnostics.add(Diagnostic.warning(origin, where + "[" + (i + 1) + "]",
                        "There is no condition " + cond.ref.name + ", so this one never passes. Skipped: " + text));
                continue;
            }
            out.add(cond);
        }
        return out;
    }

    /** A {@code Skills:} list. Every name is graded against what exists. */
    static List<SkillLine> lines(Object raw, String origin, String where, Names names,
                                 boolean mob, List<Diagnostic> diagnostics) {
        List<SkillLine> out = new ArrayList<>();
        // Anything but a list, a single string included, yields no lines.
        if (!(raw instanceof List<?> list)) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "Not a list. Write one skill per line: - damage{a=8} @target ~onAttack"));
            return out;
        }
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            String at = where + "[" + (i + 1) + "]";
            String text;
            if (entry instanceof Map<?, ?> map) {
                text = SkillParser.longForm((Map) map);
                // Tried only when longForm finds no line. A map of two or more keys without
                // mechanic: is skipped.
                if (text == null && map.size() == 1) {
                    // `ThrowCube: {V: 5}` with its parameters written under the
                    // name; the key and value are joined into one line.
                    var only = map.entrySet().iterator().next();
                    text = only.getKey() + ": " + only.getValue();
                }
                if (text == null) {
                    diagnostics.add(Diagnostic.warning(origin, at,
                            "A long-form skill needs mechanic:. Skipped."));
                    continue;
                }
            } else if (entry == null) {
                // A null entry is skipped without a warning but still uses up its position number.
                continue;
            } else {
                text = entry.toString();
            }
            // The limit counts kept lines only, so skipped entries do not use it up. With 2 bad
            // entries among the first 66, entry 67 gets this warning.
            if (out.size() >= MAX_LINES) {
                diagnostics.add(Diagnostic.warning(origin, at,
                        "More than " + MAX_LINES + " skill lines; the rest are skipped. Move some into a metaskill."));
                break;
            }
            SkillParser.Parsed parsed = SkillParser.parse(text);
            if (!parsed.ok()) {
                diagnostics.add(Diagnostic.warning(origin, at, parsed.error + " Skipped: " + text));
                continue;
            }
            SkillLine line = parsed.line;
            // Unknown bare names are rejected here, so what reaches unregistered below is a
            // namespaced name that is not registered yet.
            String problem = problem(line, names, mob);
            if (problem != null) {
                diagnostics.add(Diagnostic.warning(origin, at, problem + " Skipped: " + text));
                continue;
            }
            // A name that is not registered yet. The line is kept and runs once
            // a plugin registers it.
            String later = unregistered(line, names);
            if (later != null) {
                diagnostics.add(Diagnostic.warning(origin, at, later
                        + " is not registered yet. The line is kept, and runs once the"
                        + " plugin that adds it has registered it: " + text));
            }
            // Problem does not validate a metaskill line's trigger, so even an unknown one is
            // kept.
            if (!mob && line.trigger != null) {
                // A metaskill's lines run when it is cast, so the trigger is
                // ignored, and reported.
                diagnostics.add(Diagnostic.warning(origin, at,
                        "A metaskill's line runs when the skill is cast, so its ~"
                                + line.trigger.name + " is ignored: " + text));
            }
            // Set only on kept lines: origin plus the path with its 1-based position.
            line.source = origin + ": " + at;
            out.add(line);
        }
        return out;
    }

    /**
     * Whether a name is namespaced and so supplied by some plugin. The
     * {@code effect:} and {@code e:} prefixes do not count as a namespace.
     */
    private static boolean plugins(String name) {
        // The colon must come after at least one character, so a leading colon makes no namespace.
        int colon = name.indexOf(':');
        // The effect: and e: checks are case-sensitive.
        return colon > 0 && !name.startsWith("effect:") && !name.startsWith("e:");
    }

    /**
     * The first name on this line that is not registered, with what kind of
     * name it is, or {@code null} when every name is known.
     */
    static String unregistered(SkillLine line, Names names) {
        // Checked in this order, and only the first unknown name is reported.
        if (!names.mechanic(line.mechanic)) return "Mechanic " + line.mechanic;
        if (line.targeter != null && !names.targeter(line.targeter.name)) {
            return "Targeter @" + line.targeter.name;
        }
        for (SkillLine.Cond cond : line.conditions) {
            if (!names.condition(cond.ref.name)) return "Condition " + cond.ref.name;
        }
        return null;
    }

    /**
     * Null when the line can run. Anything else is said plainly, because a line
     * that silently does nothing is a boss that is not working and nobody knows
     * why.
     */
    static String problem(SkillLine line, Names names, boolean mob) {
        // A namespaced name passes here even when unregistered, and unregistered then reports it.
        if (!names.mechanic(line.mechanic) && !plugins(line.mechanic)) {
            return "There is no mechanic " + line.mechanic + ".";
        }
        if (line.targeter != null && !names.targeter(line.targeter.name)
                && !plugins(line.targeter.name)) {
            return "There is no targeter @" + line.targeter.name + ".";
        }
        for (SkillLine.Cond cond : line.conditions) {
            if (!names.condition(cond.ref.name) && !plugins(cond.ref.name)) {
                return "There is no condition " + cond.ref.name + ".";
            }
        }
        if (mob && line.trigger != null) {
            // Looked up by the name as the parser stored it. Only triggers on mob lines are
            // checked.
            String trigger = TRIGGERS.get(line.trigger.name);
            if (trigger == null) {
                return "There is no trigger ~on" + line.trigger.name + ". The triggers are "
                        + String.join(", ", new TreeSet<>(Set.copyOf(TRIGGERS.values()))) + ".";
            }
            if (trigger.equals("timer")) {
                try {
                    // Passes only for a whole number above zero. ~onTimer:100 passes; ~onTimer:0
                    // and a missing argument fall to the message below, ~onTimer:abc to the one in
                    // the catch.
                    if (line.trigger.arg != null && Integer.parseInt(line.trigger.arg.trim()) > 0) return null;
                } catch (NumberFormatException ignored) {
                    return "~onTimer:" + line.trigger.arg + " is not a number of ticks.";
                }
                return "~onTimer needs its interval in ticks: ~onTimer:100.";
            }
        }
        return null;
    }

    // ---- the parsed records -----------------------------------------------

    /**
     * One mob's skills, parsed: its lines, its stance, whether it uses a threat
     * table, and the initial values of its {@code variables}.
     */
    static final class MobSkillSet {
        final List<SkillLine> lines;
        final String stance;
        final boolean threatTable;
        final Map<String, String> variables;

        MobSkillSet(List<SkillLine> lines, String stance) {
            // A set with no threat table and no variables, as a pushed mob gets.
            this(lines, stance, false, Map.of());
        }

        MobSkillSet(List<SkillLine> lines, String stance, boolean threatTable,
                    Map<String, String> variables) {
            this.lines = List.copyOf(lines);
            this.stance = stance;
            this.threatTable = threatTable;
            this.variables = Map.copyOf(variables);
        }

        /** The line's trigger with aliases folded, {@code combat} when none is written. */
        static String trigger(SkillLine line) {
            // An unknown name is passed through unchanged.
            return line.trigger == null ? "combat"
                    : SkillDefinitions.TRIGGERS.getOrDefault(line.trigger.name, line.trigger.name);
        }
    }

    /** A castable skill with its cooldown, conditions and lines. */
    static final class Metaskill {
        final ContentId id;
        final double cooldown;
        final List<SkillLine.Cond> conditions;
        final List<SkillLine.Cond> targetConditions;
        final List<SkillLine.Cond> triggerConditions;
        final List<SkillLine> lines;
        final String onCooldownSkill;
        final boolean cancelIfNoTargets;
        final String origin;

        /**
         * The condition and line lists are copied. onCooldownSkill may be null.
         */
        Metaskill(ContentId id, double cooldown, List<SkillLine.Cond> conditions,
                  List<SkillLine.Cond> targetConditions, List<SkillLine.Cond> triggerConditions,
                  List<SkillLine> lines, String onCooldownSkill, boolean cancelIfNoTargets,
                  String origin) {
            this.id = id;
            this.cooldown = cooldown;
            this.conditions = List.copyOf(conditions);
            this.targetConditions = List.copyOf(targetConditions);
            this.triggerConditions = List.copyOf(triggerConditions);
            this.lines = List.copyOf(lines);
            this.onCooldownSkill = onCooldownSkill;
            this.cancelIfNoTargets = cancelIfNoTargets;
            this.origin = origin;
        }
    }

    private SkillDefinitions() {
    }
}
