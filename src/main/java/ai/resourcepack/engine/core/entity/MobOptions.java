/*
 * Turns a mob definition body into one object of options that the rest of the engine reads through
 * its accessors. The static parse method builds a fresh instance, hands it to one helper per
 * option group, and each helper writes its fields and adds a warning to the shared diagnostics
 * list for any value it cannot use. Many options accept several spellings (capitalised keys,
 * longer words, slot numbers, cause groups), and each helper folds them into one canonical key
 * before storing. The experience range is read by the separate xp method, which fills its two
 * fields on an existing instance and returns the minimum.
 */
package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.event.entity.EntityDamageEvent;

/**
 * A mob's options as read from its definition: armour, equipment, damage
 * modifiers, despawning, levels, loot, experience and boss bar flags.
 */
public final class MobOptions {

    /** No options set. */
    public static final MobOptions NONE = new MobOptions();

    /** What {@code equipment:} may name its slots. */
    public static final List<String> SLOTS =
            List.of("hand", "feet", "legs", "chest", "head", "offhand");

    /** What {@code despawn:} accepts. */
    public static final List<String> DESPAWN = List.of("never", "natural", "chunk");

    /**
     * What {@code per-level:} may scale, as written.
     *
     * <p>{@code power} is the one that is not a stat: see {@link #levelPower}.
     */
    public static final List<String> PER_LEVEL = List.of("health", "damage", "armor", "speed", "power");

    /** What {@code prevent:} may hold off, as written. */
    public static final List<String> PREVENT = List.of("leash", "rename", "pickup");

    /** Armour points; -1 when not set. */
    double armor = -1;
    /**
     * Toughness points; -1 when not set, otherwise clamped by parse to 0 through 20.
     */
    double armorToughness = -1;

    /** Worn items by slot. */
    final Map<String, Equip> equipment = new LinkedHashMap<>();

    /** Damage multipliers by damage cause name. */
    final Map<String, Double> damageModifiers = new LinkedHashMap<>();

    /** never, natural or chunk; null when not set. */
    String despawn;

    /** Its faction, in lower case; null when not set. */
    String faction;

    /** The range of its level. */
    int levelMin = 1;
    /**
     * Both ends default to 1, so level-based scaling adds nothing unless a level range is read.
     */
    int levelMax = 1;

    /** What each level above 1 adds, by stat. See also {@link #levelPower}. */
    final Map<String, Double> perLevel = new LinkedHashMap<>();

    /**
     * False unless the definition sets invincible to true.
     */
    boolean invincible;

    /** Null when not set. */
    Boolean collidable;

    /** Null when not set. */
    Boolean gravity;

    /** What may not be done to it. */
    final Set<String> prevent = new LinkedHashSet<>();

    /**
     * Kept in the order written under kill-messages.
     */
    final List<String> killMessages = new ArrayList<>();

    /**
     * The mount as written, trimmed; null when absent or blank.
     */
    String mount;

    List<MobLoot.Line> loot;

    /** Experience: {@code 5}, or {@code 5to10} for a range. */
    int xpMin;
    /**
     * Set only by xp, never below xpMin and never above 10000.
     */
    int xpMax;

    /** Boss bar flags: fog, darkened sky and music. */
    boolean barFog;
    boolean barDarken;
    boolean barMusic;

    /** One worn item and its drop chance. */
    public static final class Equip {
        /**
         * The item as written, trimmed by the map form.
         */
        final String item;
        /**
         * From 0 to 1 in both equipment forms; 0 unless a chance is given.
         */
        final double dropChance;

        Equip(String item, double dropChance) {
            this.item = item;
            this.dropChance = dropChance;
        }

        @Override
        public String toString() {
            // Prints the item alone when the chance is 0, so "iron_helmet" with 0.5 prints
            // "iron_helmet @0.5".
            return item + (dropChance > 0 ? " @" + dropChance : "");
        }
    }

    /**
     * -1 means the definition set no armour.
     */
    public double armor() {
        return armor;
    }

    public double armorToughness() {
        return armorToughness;
    }

    /**
     * The live map is returned, so a caller that changes it changes these options.
     */
    public Map<String, Equip> equipment() {
        return equipment;
    }

    public Map<String, Double> damageModifiers() {
        return damageModifiers;
    }

    public Optional<String> despawn() {
        return Optional.ofNullable(despawn);
    }

    public Optional<String> faction() {
        return Optional.ofNullable(faction);
    }

    public int levelMin() {
        return levelMin;
    }

    public int levelMax() {
        return levelMax;
    }

    /**
     * Missing stats give 0, which makes scaled and levelPower return their base.
     */
    public double perLevel(String key) {
        return perLevel.getOrDefault(key, 0.0);
    }

    public boolean invincible() {
        return invincible;
    }

    /**
     * Matches only the canonical words of PREVENT, such as "leash".
     */
    public boolean prevents(String what) {
        return prevent.contains(what);
    }

    public List<String> killMessages() {
        return killMessages;
    }

    public Optional<String> mount() {
        return Optional.ofNullable(mount);
    }

    /** Its multiplier against one cause, defaulting to 1. */
    public double modifier(String cause) {
        // Keyed by damage cause name such as FIRE; a cause that was never configured leaves damage
        // unchanged at 1.
        Double value = damageModifiers.get(cause);
        return value == null ? 1.0 : value;
    }

    /** Its multiplier from level alone. */
    public double levelPower(int level) {
        // Levels of 1 or below give 1.0; with power 0.1 at level 5 it is 1 + 4 × 0.1 = 1.4.
        return 1.0 + Math.max(0, level - 1) * perLevel("power");
    }

    /** Read from a definition body, warning about what cannot be used. */
    static MobOptions parse(DefinitionNode body, String origin, String where, List<Diagnostic> diagnostics) {
        // A new instance each time, so NONE keeps its defaults.
        MobOptions out = new MobOptions();

        // Absent or non-numeric armour stays -1; a number is clamped to 0 through 30.
        out.armor = number(body, "armor", -1, 0, 30, origin, where, diagnostics);
        out.armorToughness = number(body, "armor-toughness", -1, 0, 20, origin, where, diagnostics);

        // Each helper writes straight into out, so warnings appear in this order.
        equipment(body, out, origin, where, diagnostics);
        damageModifiers(body, out, origin, where, diagnostics);
        despawn(body, out, origin, where, diagnostics);
        // Trimmed and lower-cased; a blank faction counts as none.
        out.faction = body.string("faction")
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> s.toLowerCase(Locale.ROOT))
                .orElse(null);
        level(body, out, origin, where, diagnostics);
        out.invincible = body.bool("invincible").orElse(false);
        // Null rather than false when absent, so an unset flag can be told apart from one set off.
        out.collidable = body.bool("collidable").orElse(null);
        out.gravity = body.bool("gravity").orElse(null);
        // Only text values under prevent are read; anything else is reported below.
        for (String what : body.strings("prevent")) {
            // Folds spellings: "Prevent-Leashing" loses "prevent" and "-" to become "leashing",
            // then "leash"; "Item-Pickup" becomes "itempickup", then "pickup".
            String key = what.trim().toLowerCase(Locale.ROOT)
                    // longer spellings are accepted too
                    .replace("prevent", "")
                    .replace("-", "")
                    .replace("leashing", "leash")
                    .replace("renaming", "rename")
                    .replace("itempickup", "pickup");
            // The set drops duplicates, so writing leash twice stores it once.
            if (PREVENT.contains(key)) out.prevent.add(key);
            else diagnostics.add(Diagnostic.warning(origin, where,
                    "prevent: " + what + " is not one of " + String.join(", ", PREVENT) + "."));
        }
        out.killMessages.addAll(body.strings("kill-messages"));
        out.mount = body.string("mount").map(String::trim).filter(s -> !s.isEmpty()).orElse(null);

        Optional<DefinitionNode> bar = body.node("boss-bar");
        if (bar.isPresent()) {
            // The short key wins; the long one is read only when the short is absent, and both
            // absent give false.
            out.barFog = bar.get().bool("fog").orElse(bar.get().bool("create-fog").orElse(false));
            out.barDarken = bar.get().bool("darken-sky").orElse(bar.get().bool("darken").orElse(false));
            out.barMusic = bar.get().bool("music").orElse(bar.get().bool("play-music").orElse(false));
        }

        return out;
    }

    /** Reads its experience range and returns the minimum; 0 when absent or unreadable. */
    static int xp(DefinitionNode body, MobOptions out, String origin, String where, List<Diagnostic> diagnostics) {
        // No xp key means 0 with no warning, and the fields are left as they were.
        if (!body.has("xp")) return 0;
        int[] range = MobLoot.range(body.string("xp").orElse(""));
        if (range == null) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "xp: " + body.raw("xp") + " is not a number or a range like 5to10. Using 0."));
            return 0;
        }
        // Both ends are held to 0 through 10000; a range of 8 to 3 gives xpMin 8 and xpMax 8,
        // because xpMax is raised to xpMin.
        out.xpMin = Math.max(0, Math.min(10000, range[0]));
        out.xpMax = Math.max(out.xpMin, Math.min(10000, range[1]));
        return out.xpMin;
    }

    /**
     * What it wears: a map of slots to items, or a list of
     * {@code item SLOT [chance]} lines.
     */
    private static void equipment(DefinitionNode body, MobOptions out, String origin, String where,
            List<Diagnostic> diagnostics) {
        // The lower-case key is read first, and the capitalised one only when it is missing.
        Object raw = body.has("equipment") ? body.raw("equipment") : body.raw("Equipment");
        if (raw == null) return;
        if (raw instanceof Map) {
            DefinitionNode slots = DefinitionNode.of((Map<?, ?>) raw);
            for (String key : slots.keys()) {
                String slot = slot(key);
                if (slot == null) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "equipment: " + key + " is not one of " + String.join(", ", SLOTS) + "."));
                    continue;
                }
                // A slot may hold a nested node with item and drop-chance, or a plain item text.
                Optional<DefinitionNode> detailed = slots.node(key);
                if (detailed.isPresent()) {
                    Optional<String> item = detailed.get().string("item");
                    if (item.isEmpty()) {
                        diagnostics.add(Diagnostic.warning(origin, where, "equipment." + key + " has no item:."));
                        continue;
                    }
                    // A drop chance of 2 is clamped to 1; a plain text value with no text in it is
                    // skipped without warning.
                    out.equipment.put(slot, new Equip(item.get().trim(),
                            clamp(detailed.get().decimal("drop-chance").orElse(0.0), 0, 1)));
                } else slots.string(key).filter(s -> !s.isBlank())
                        .ifPresent(item -> out.equipment.put(slot, new Equip(item.trim(), 0)));
            }
            return;
        }
        if (raw instanceof List) {
            for (Object entry : (List<?>) raw) {
                if (entry == null) continue;
                String text = entry.toString().trim();
                // Splitting never yields an empty array, so parts[0] always exists, even for a
                // blank entry.
                String[] parts = text.split("\\s+");
                String item = parts[0];
                String slot = null;
                double chance = 0;
                if (parts.length > 1) {
                    // 'iron_helmet HEAD' or 'iron_helmet 4', then an optional drop chance
                    slot = slot(parts[1]);
                    // A drop chance that is not a number leaves chance at 0 without a warning.
                    if (parts.length > 2) try {
                        chance = clamp(Double.parseDouble(parts[2]), 0, 1);
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    // 'iron_helmet:4': the slot by number
                    int colon = item.lastIndexOf(':');
                    // Only a single trailing digit counts: "mypack:axe:0" gives slot hand and item
                    // "mypack:axe", while "minecraft:iron_helmet" has no digit there and names no
                    // slot.
                    if (colon > 0 && colon == item.length() - 2 && Character.isDigit(item.charAt(colon + 1))) {
                        slot = slot(item.substring(colon + 1));
                        item = item.substring(0, colon);
                    }
                }
                if (slot == null) {
                    diagnostics.add(Diagnostic.warning(origin, where,
                            "equipment: \"" + text + "\" names no slot. Write it as item SLOT,"
                                    + " like iron_helmet HEAD."));
                    continue;
                }
                // A later entry for the same slot replaces an earlier one.
                out.equipment.put(slot, new Equip(item, chance));
            }
            return;
        }
        // Reached only when the value is neither a map nor a list.
        diagnostics.add(Diagnostic.warning(origin, where,
                "equipment: is not a map. Try equipment: {head: minecraft:iron_helmet,"
                        + " hand: mypack:axe}."));
    }

    /** A worn slot, from any of the ways it has been written. */
    static String slot(String written) {
        // Underscores and dashes are dropped, so "Main_Hand" becomes "mainhand" and "off-hand"
        // becomes "offhand"; the numbers 0 to 5 follow the order of SLOTS.
        String key = written.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return switch (key) {
            case "0", "hand", "mainhand" -> "hand";
            case "1", "feet", "boots" -> "feet";
            case "2", "legs", "leggings" -> "legs";
            case "3", "chest", "chestplate", "body" -> "chest";
            case "4", "head", "helmet" -> "head";
            case "5", "offhand" -> "offhand";
            default -> null;
        };
    }

    /**
     * Damage multipliers by cause: a map, or a list of
     * {@code CAUSE multiplier} lines.
     */
    private static void damageModifiers(DefinitionNode body, MobOptions out, String origin, String where,
            List<Diagnostic> diagnostics) {
        // Same fallback as equipment: the lower-case key first, then the capitalised one.
        Object raw = body.has("damage-modifiers") ? body.raw("damage-modifiers") : body.raw("DamageModifiers");
        if (raw == null) return;

        // a map and a list of pairs are read into the same pairs
        Map<String, Object> pairs = new LinkedHashMap<>();
        // Map values are kept as they are and turned into text only when parsed below.
        if (raw instanceof Map) ((Map<?, ?>) raw).forEach((k, v) -> pairs.put(String.valueOf(k), v));
        else if (raw instanceof List) for (Object entry : (List<?>) raw) {
            String[] parts = String.valueOf(entry).trim().split("\\s+");
            // Exactly two tokens are needed, so "FIRE" or "FIRE 0 extra" is warned about and
            // skipped.
            if (parts.length == 2) pairs.put(parts[0], parts[1]);
            else diagnostics.add(Diagnostic.warning(origin, where,
                    "damage-modifiers: \"" + entry + "\" is not CAUSE multiplier, like FIRE 0."));
        }
        else {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "damage-modifiers: is not a map. Try damage-modifiers: {FIRE: 0,"
                            + " PROJECTILE: 0.5}."));
            return;
        }

        for (var pair : pairs.entrySet()) {
            double value;
            try {
                // Values go through their text form, so a YAML integer 0 reads as 0.0 just like
                // the text "0".
                value = Double.parseDouble(String.valueOf(pair.getValue()).trim());
            } catch (NumberFormatException e) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "damage-modifiers." + pair.getKey() + ": " + pair.getValue() + " is not a number."));
                continue;
            }
            // a multiplier from 0 to 100
            value = clamp(value, 0, 100);
            // A group name can stand for several causes, and an unknown one gives an empty list.
            List<String> causes = causes(pair.getKey());
            if (causes.isEmpty()) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "damage-modifiers: " + pair.getKey() + " is no damage cause this server"
                                + " knows (FIRE, LAVA, PROJECTILE, ENTITY_ATTACK, FALL...)."));
                continue;
            }
            // A group writes one value to each cause it covers: "BURNING 0" sets FIRE, FIRE_TICK,
            // LAVA and HOT_FLOOR to 0 where they exist, and a later pair for the same cause
            // overwrites it.
            for (String cause : causes) out.damageModifiers.put(cause, value);
        }
    }

    /**
     * The damage causes one written cause stands for, limited to those this
     * server knows.
     */
    static List<String> causes(String written) {
        // Upper-cased with dashes and spaces turned into underscores, so "fire-tick" and "fire
        // tick" both become FIRE_TICK.
        String key = written.trim().toUpperCase(Locale.ROOT).replace("-", "_").replace(' ', '_');
        return switch (key) {
            case "MELEE" -> known(List.of("ENTITY_ATTACK", "ENTITY_SWEEP_ATTACK"));
            case "EXPLOSION", "EXPLOSIONS" -> known(List.of("BLOCK_EXPLOSION", "ENTITY_EXPLOSION"));
            case "BURNING" -> known(List.of("FIRE", "FIRE_TICK", "LAVA", "HOT_FLOOR"));
            case "ARROW", "PROJECTILES" -> known(List.of("PROJECTILE"));
            // Any other name is checked as it stands against the server's causes.
            default -> known(List.of(key));
        };
    }

    /** The causes this server has heard of, and not the ones that do not exist. */
    private static List<String> known(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            try {
                // valueOf throws for a name this server lacks, which drops it while keeping the
                // order of those that remain.
                EntityDamageEvent.DamageCause.valueOf(name);
                out.add(name);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /** How it despawns. */
    private static void despawn(DefinitionNode body, MobOptions out, String origin, String where,
            List<Diagnostic> diagnostics) {
        Object raw = body.has("despawn") ? body.raw("despawn") : body.raw("Despawn");
        if (raw == null) return;

        // The raw value goes through its text form, so a YAML boolean false reads as "false" and
        // means never.
        String key = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        switch (key) {
            case "false", "never", "persistent" -> out.despawn = "never";
            case "true", "natural", "normal" -> out.despawn = "natural";
            case "chunk" -> out.despawn = "chunk";
            default -> diagnostics.add(Diagnostic.warning(origin, where,
                    "despawn: " + raw + " is not never, natural or chunk."));
        }
    }

    /** Its level range, and what each level adds. */
    private static void level(DefinitionNode body, MobOptions out, String origin, String where,
            List<Diagnostic> diagnostics) {
        if (body.has("level")) {
            String text = body.string("level").orElse("");
            int[] range = MobLoot.range(text);
            // On any rejected range both ends stay at their default of 1.
            if (range == null || range[0] < 1 || range[1] > 1000) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "level: " + body.raw("level")
                        + " is not a level from 1 to 1000 or a range like 1to5. Using 1."));
            } else {
                out.levelMin = range[0];
                out.levelMax = range[1];
            }
        }

        // Also read under the older key LevelModifiers when per-level is absent.
        Object raw = body.has("per-level") ? body.raw("per-level") : body.raw("LevelModifiers");
        if (raw == null) return;
        if (!(raw instanceof Map)) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    "per-level: is not a map. Try per-level: {health: 10, damage: 1}."));
            return;
        }
        DefinitionNode per = DefinitionNode.of((Map<?, ?>) raw);
        for (String key : per.keys()) {
            // "Armour" becomes "armor", and "movementSpeed" or "movement-speed" becomes "speed".
            String name = key.trim().toLowerCase(Locale.ROOT)
                    .replace("armour", "armor")
                    .replace("movementspeed", "speed")
                    .replace("movement-speed", "speed");
            if (!PER_LEVEL.contains(name)) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "per-level: " + key + " is not one of " + String.join(", ", PER_LEVEL) + "."));
                continue;
            }
            Optional<Double> value = per.decimal(key);
            if (value.isEmpty()) {
                diagnostics.add(Diagnostic.warning(origin, where,
                        "per-level." + key + " is not a number."));
                continue;
            }
            // Two keys that fold to the same stat leave the later value.
            out.perLevel.put(name, value.get());
        }
    }

    /**
     * A numeric stat, clamped to its range and warned about when outside it
     * or not a number.
     */
    private static double number(DefinitionNode body, String key, double otherwise, double low, double high,
            String origin, String where, List<Diagnostic> diagnostics) {
        // An absent key returns the fallback silently; one that is present but not a finite number
        // returns it with a warning.
        if (!body.has(key)) return otherwise;
        Optional<Double> value = body.decimal(key);
        if (value.isEmpty() || !Double.isFinite(value.get())) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    key + ": " + body.raw(key) + " is not a number."));
            return otherwise;
        }
        if (value.get() < low || value.get() > high) {
            diagnostics.add(Diagnostic.warning(origin, where,
                    key + ": " + value.get() + " is outside " + low + " to " + high + "."));
        }
        // Values out of range are warned about but still used after clamping, so armour 40 becomes
        // 30.
        return clamp(value.get(), low, high);
    }

    private static double clamp(double value, double low, double high) {
        // Math.min applies the upper bound first, then Math.max the lower.
        return Math.max(low, Math.min(high, value));
    }

    /** One of its stats, scaled by level; at level 1 it is the base. */
    public double scaled(String key, double base, int level) {
        // Health with base 20 and per-level 5 at level 3 gives 20 + 2 × 5 = 30; level 1 or below
        // gives the base.
        return base + Math.max(0, level - 1) * perLevel(key);
    }
}
