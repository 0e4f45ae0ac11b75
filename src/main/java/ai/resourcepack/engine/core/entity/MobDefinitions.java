/*
 * Turns each entity definition of a load, after MobTemplates merges templates, into an EntityInfo
 * and a MobOptions keyed by the mob's id, next to the drop tables MobLoot reads. parse drives
 * every step. It first checks the type against the server's EntityType enum. It then hands the
 * body to MobOptions for options and experience, and to the private readers here for drops, loot,
 * sounds, animations, spawning, ranged attacks and the boss bar. All of them append warnings to
 * one shared diagnostics list instead of throwing.
 */
package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.EntityDrop;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.api.MobState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.EntityType;

/**
 * Reads the mobs of a load ({@code mobs/} of each pack, after their templates are merged) into what
 * {@link CustomEntities} runs: each mob's {@link EntityInfo} and {@link MobOptions}, and the drop tables
 * ({@code drop-tables/}) their loot refers to.
 *
 * <p>{@code drops:} lists plain item drops ({@code item amount chance}, or a map of item, min, max,
 * chance); {@code loot:} lists loot lines, which may also roll drop tables, experience and commands, and
 * replaces {@code drops:} when written.
 */
public final class MobDefinitions {

    /** What the load gave; the maps cannot be changed. */
    public record Result(Map<ContentId, EntityInfo> entities, Map<ContentId, MobOptions> options,
                         Map<ContentId, MobLoot.Table> tables, List<Diagnostic> diagnostics) {}

    private MobDefinitions() {}

    /**
     * Diagnostics keep their order: template merging first, then drop tables, then each mob in
     * definition order.
     */
    public static Result parse(LoadReport loaded) {
        MobTemplates.Result merged = MobTemplates.resolve(loaded);
        List<Diagnostic> diagnostics = new ArrayList<>(merged.diagnostics());
        MobLoot.Tables tables = MobLoot.tables(merged.report());
        diagnostics.addAll(tables.diagnostics());
        Map<ContentId, EntityInfo> entities = new LinkedHashMap<>();
        Map<ContentId, MobOptions> options = new LinkedHashMap<>();
        for (ContentDefinition definition : merged.report().definitions(ContentKind.ENTITY)) {
            DefinitionNode body = definition.body();
            String origin = definition.origin();
            String where = definition.id().path();
            // Uppercasing before stripping the prefix lets " minecraft:zombie " become "ZOMBIE". A
            // missing type becomes "", which valueOf rejects, so it is skipped like any unknown
            // type.
            String type = body.string("type").map(t -> t.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""))
                    .orElse("");
            try {
                // Called only as a check. A mob that fails it lands in neither entities nor
                // options.
                EntityType.valueOf(type);
            } catch (IllegalArgumentException unknown) {
                diagnostics.add(Diagnostic.warning(origin, where, "type: " + body.string("type").orElse("")
                        + " is no mob this server knows (a vanilla type like ZOMBIE). Skipped."));
                continue;
            }
            MobOptions extra = MobOptions.parse(body, origin, where, diagnostics);
            // The experience value is read with the options just parsed, so MobOptions.parse has
            // to run first.
            int xp = MobOptions.xp(body, extra, origin, where, diagnostics);
            List<EntityDrop> drops = new ArrayList<>();
            // Only ITEM lines become EntityDrops, built from the line's what, min, max and third
            // values. Table, experience and command lines are reported here and dropped.
            for (MobLoot.Line line : lines(body, "drops", origin, where, diagnostics)) {
                if (line.kind == MobLoot.Kind.ITEM) drops.add(new EntityDrop(line.what, line.min, line.max, line.third));
                else diagnostics.add(Diagnostic.warning(origin, where, "drops: " + line.what
                        + " is no item. Tables, exp and commands go under loot:."));
            }
            // When loot: is absent, extra.loot is left as MobOptions.parse set it.
            if (body.has("loot")) extra.loot = lines(body, "loot", origin, where, diagnostics);
            // Absent keys fall back to defaults: name-visible, silent, glowing and fire-immune
            // false; ai, hurt-flash and burns true; speed and scale 1.0; the other numbers 0.0. A
            // model id that cannot be parsed leaves the model empty.
            entities.put(definition.id(), new EntityInfo(definition.id(), type,
                    body.string("name"), body.bool("name-visible").orElse(false),
                    body.bool("silent").orElse(false), body.bool("ai").orElse(true), body.strings("tags"),
                    body.decimal("health").orElse(0.0), body.decimal("damage").orElse(0.0),
                    body.decimal("speed").orElse(1.0), body.decimal("knockback-resistance").orElse(0.0),
                    body.decimal("follow-range").orElse(0.0), body.decimal("height").orElse(0.0),
                    body.string("model").flatMap(model -> id(model, definition.id())), body.string("carrier"),
                    body.decimal("scale").orElse(1.0), body.decimal("turn").orElse(0.0),
                    body.string("head-bone"), body.bool("glowing").orElse(false),
                    body.bool("hurt-flash").orElse(true), body.bool("fire-immune").orElse(false),
                    body.bool("burns").orElse(true), sounds(body), animations(body, origin, where, diagnostics),
                    List.copyOf(drops), xp, body.node("spawning").map(MobDefinitions::spawning),
                    body.node("ranged").map(MobDefinitions::ranged),
                    body.node("boss-bar").map(bar -> bossBar(bar, origin, where, diagnostics))));
            options.put(definition.id(), extra);
        }
        return new Result(Map.copyOf(entities), Map.copyOf(options), tables.tables(), List.copyOf(diagnostics));
    }

    /** The loot lines under a key; the ones that cannot be read are reported and left out. */
    private static List<MobLoot.Line> lines(DefinitionNode body, String key, String origin, String where,
                                            List<Diagnostic> diagnostics) {
        List<MobLoot.Line> out = new ArrayList<>();
        // A single value is wrapped as a one-entry list, so "drops: diamond 1 0.5" reads the same
        // as a list holding that one line.
        Object raw = body.raw(key);
        if (raw == null) return out;
        for (Object entry : raw instanceof List<?> list ? list : List.of(raw)) {
            List<String> problems = new ArrayList<>();
            MobLoot.line(entry, problems).ifPresent(out::add);
            // Problems are reported under the key's path, such as "zombie.loot", and a line that
            // MobLoot cannot read adds nothing to out.
            for (String problem : problems) diagnostics.add(Diagnostic.warning(origin, where + "." + key, problem));
        }
        return out;
    }

    /** An id as written, a bare one in the mob's own namespace. */
    private static Optional<ContentId> id(String written, ContentId from) {
        String text = written.trim().toLowerCase(Locale.ROOT);
        // The colon must come after the first character to count as a namespace. "other:golem" is
        // parsed as written, while "golem" in namespace pack becomes pack:golem.
        return text.indexOf(':') > 0 ? ContentId.parse(text) : ContentId.of(from.namespace(), text);
    }

    private static Map<String, String> sounds(DefinitionNode body) {
        Map<String, String> out = new LinkedHashMap<>();
        // A missing sounds: node is replaced by an empty one, so the loop does nothing. Event
        // names are lowercased and sound names trimmed.
        DefinitionNode sounds = body.node("sounds").orElse(DefinitionNode.empty());
        for (String event : sounds.keys()) {
            sounds.string(event).ifPresent(sound -> out.put(event.toLowerCase(Locale.ROOT), sound.trim()));
        }
        return Map.copyOf(out);
    }

    private static Map<MobState, String> animations(DefinitionNode body, String origin, String where,
                                                    List<Diagnostic> diagnostics) {
        // The EnumMap keeps states in MobState's declared order, whatever order the file used. A
        // key MobState cannot parse is warned about and skipped.
        Map<MobState, String> out = new EnumMap<>(MobState.class);
        DefinitionNode animations = body.node("animations").orElse(DefinitionNode.empty());
        for (String key : animations.keys()) {
            Optional<MobState> state = MobState.parse(key);
            if (state.isEmpty()) {
                diagnostics.add(Diagnostic.warning(origin, where, "animations: " + key
                        + " is no state (idle, walk, run, attack, hurt, spawn, death)."));
                continue;
            }
            animations.string(key).ifPresent(clip -> out.put(state.get(), clip.trim()));
        }
        return out;
    }

    private static EntityInfo.Spawning spawning(DefinitionNode node) {
        // Groups are at least one. max-group is raised to min-group when lower, so min-group 3
        // with max-group 2 gives 3 and 3.
        int minGroup = Math.max(1, node.integer("min-group").orElse(1));
        // The chance is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. Light defaults to
        // 0..15, time to any, and max-per-chunk to 4.
        return new EntityInfo.Spawning(Math.max(0, Math.min(1, node.decimal("chance").orElse(0.0))),
                node.strings("replaces").stream().map(type -> type.trim().toUpperCase(Locale.ROOT)).toList(),
                node.strings("worlds"), node.strings("biomes"), node.integer("min-light").orElse(0),
                node.integer("max-light").orElse(15), node.string("time").orElse("any").toLowerCase(Locale.ROOT),
                node.integer("max-per-chunk").orElse(4), minGroup,
                Math.max(minGroup, node.integer("max-group").orElse(minGroup)));
    }

    private static EntityInfo.Ranged ranged(DefinitionNode node) {
        // Defaults are an arrow, 0 damage, a range of 16 and a cooldown of 2.
        return new EntityInfo.Ranged(node.string("projectile").orElse("arrow").trim().toLowerCase(Locale.ROOT),
                node.decimal("damage").orElse(0.0), node.decimal("range").orElse(16.0),
                node.decimal("cooldown").orElse(2.0));
    }

    private static EntityInfo.BossBar bossBar(DefinitionNode node, String origin, String where,
                                              List<Diagnostic> diagnostics) {
        String color = node.string("color").orElse("WHITE").trim().toUpperCase(Locale.ROOT);
        String style = node.string("style").orElse("SOLID").trim().toUpperCase(Locale.ROOT);
        // Both names are checked in one try, so one bad value resets both. "blue dotted" keeps
        // neither BLUE nor DOTTED and gives WHITE SOLID.
        try {
            BarColor.valueOf(color);
            BarStyle.valueOf(style);
        } catch (IllegalArgumentException unknown) {
            diagnostics.add(Diagnostic.warning(origin, where, "boss-bar: " + color + " " + style
                    + " is no bar colour and style (like RED SOLID). Using WHITE SOLID."));
            color = "WHITE";
            style = "SOLID";
        }
        // The range defaults to 32 and is used as written, without clamping.
        return new EntityInfo.BossBar(color, style, node.decimal("range").orElse(32.0));
    }
}
