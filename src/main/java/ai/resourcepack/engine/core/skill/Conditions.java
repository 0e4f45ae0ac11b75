/*
 * Registers the built-in conditions, each a predicate over a cast stored under a name plus aliases
 * in the runtime's registry. Most conditions test the cast's subject entity, the cast location or
 * the caster, and read their settings through the cast's keyed lookups, where the first key is
 * primary and later ones are aliases. Shared helpers resolve the subject, parse and test written
 * ranges, measure cross-world distances safely, normalise world time and match glob patterns.
 * Several conditions pass when their range key is absent, so a bare condition only checks that its
 * subject qualifies.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** Implementations of the condition vocabulary. */
final class Conditions {
    /**
     * Tick boundaries inside the 24000-tick day; "day" is any time before DUSK or from DAWN on,
     * "night" the span between.
     */
    static final long DUSK = 12300;
    static final long DAWN = 23850;

    private Conditions() {
    }

    private static Entity subject(SkillCastImpl cast) {
        return cast.entity();
    }

    /**
     * Without the key the test passes; text that fails to parse as a range fails. Placeholders are
     * filled before parsing.
     */
    private static boolean ranged(SkillCastImpl cast, double value, String... keys) {
        String written = cast.raw(keys[0], java.util.Arrays.copyOfRange(keys, 1, keys.length));
        if (written == null) return true;
        java.util.Optional<Ranged> range = Ranged.parse(cast.fill(written));
        return range.isPresent() && range.get().test(value);
    }

    /**
     * Lookup order: a location target, then a subject other than the caster, then a mob caster's
     * current target; with none of these the result is null, which distance turns into
     * Double.MAX_VALUE.
     */
    private static Location other(SkillCastImpl cast) {
        if (cast.target instanceof Location at) return at;
        Entity subject = subject(cast);
        if (subject != null && subject != cast.caster()) return subject.getLocation();
        if (cast.caster() instanceof org.bukkit.entity.Mob mob && mob.getTarget() != null)
            return mob.getTarget().getLocation();
        return null;
    }

    /**
     * Null or different-world points give Double.MAX_VALUE, so "within" style tests fail and
     * "farther than" tests pass.
     */
    private static double distance(Location a, Location b) {
        if (a == null || b == null || a.getWorld() != b.getWorld()) return Double.MAX_VALUE;
        return a.distance(b);
    }

    private static long dayTime(SkillCastImpl cast) {
        org.bukkit.World world = cast.location().getWorld();
        // The double modulo keeps negative or large times in 0..23999, e.g. -100 becomes 23900;
        // without a world the result is 6000, which counts as day.
        return world == null ? 6000 : ((world.getTime() % 24000) + 24000) % 24000;
    }

    /**
     * Spectators are skipped; squared distances are compared so no square root is taken.
     */
    private static boolean playerNear(SkillCastImpl cast, double radius) {
        Location at = cast.location();
        if (at.getWorld() == null) return false;
        for (org.bukkit.entity.Player player : at.getWorld().getPlayers())
            if (player.getGameMode() != org.bukkit.GameMode.SPECTATOR
                    && player.getLocation().distanceSquared(at) <= radius * radius) return true;
        return false;
    }

    /**
     * A '>' range gives its low bound and any other range its high bound; text that does not parse
     * falls back to 10.
     */
    private static double reach(SkillCastImpl cast) {
        String written = cast.string("distance", "10", "d", "radius", "r");
        java.util.Optional<Ranged> range = Ranged.parse(written);
        if (range.isEmpty()) return 10;
        return range.get().op == '>' ? range.get().low : range.get().high;
    }

    /**
     * Only the pattern is trimmed, lowercased and stripped of "minecraft:", so callers pass
     * lowercase text. Without '*' the match is exact; otherwise the pattern is quoted and each
     * star becomes an unquoted ".*", e.g. "*_forest" becomes \Q\E.*\Q_forest\E and matches
     * "dark_forest".
     */
    static boolean glob(String pattern, String text) {
        String p = pattern.trim().toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "");
        if (p.indexOf('*') < 0) return p.equals(text);
        String regex = java.util.regex.Pattern.quote(p).replace("*", "\\E.*\\Q");
        return text.matches(regex);
    }

    private static String variableOf(SkillRuntime runtime, SkillCastImpl cast) {
        // Names are trimmed and lowercased before lookup; a null result means the variable is
        // unset, which the variable conditions treat as failure.
        String written = cast.string("variable", "", "var", "name", "n", "key", "k").trim().toLowerCase(java.util.Locale.ROOT);
        org.bukkit.entity.Entity holder = subject(cast);
        // A "caster." name is looked up on the caster, any other on the subject; the variable
        // lookup drops the prefix.
        if (written.startsWith("caster.")) holder = cast.caster();
        return runtime.variable(holder, written);
    }

    static void install(SkillRuntime runtime) {
        SkillRegistry r = runtime.registry;
        r.condition(cast -> subject(cast) instanceof LivingEntity && ranged(cast,
                ((LivingEntity) subject(cast)).getHealth(), "health", "h", "amount", "a"), "health", new
                String[]{
                "hp"});
        // share is current over max health, 0 when max is not positive. The range counts as a
        // percentage when it says so or when its deciding bound exceeds 1: at 30 of 100 health,
        // "<50" tests 30 and "<0.5" tests 0.3, and both pass.
        r.condition(cast -> {
            if (!(subject(cast) instanceof LivingEntity)) return false;
            LivingEntity body = (LivingEntity) subject(cast);
            double max = SkillMath.maxHealth(body);
            double share = max <= 0 ? 0 : body.getHealth() / max;
            String written = cast.raw("health", "h", "percent", "p", "amount", "a");
            if (written == null) return true;
            java.util.Optional<Ranged> range = Ranged.parse(cast.fill(written));
            if (range.isEmpty()) return false;
            boolean percent = range.get().percent || Math.abs(range.get().op == '>' ? range.get().low
                    : range.get().high) > 1.0;
            return range.get().test(percent ? share * 100.0 : share);
        }, "healthpercent", new String[]{"hppercent", "percenthealth", "hp%"});
        r.condition(cast -> ranged(cast, distance(cast.context.casterLocation(), other(cast)), "distance",
                "d"), "distance", new String[0]);
        r.condition(cast -> {
            // Only Mob casters have a target; any other caster, or a mob without one, fails both
            // target range conditions.
            LivingEntity target = cast.caster() instanceof org.bukkit.entity.Mob m ? m.getTarget() : null;
            return target != null && distance(cast.context.casterLocation(), target.getLocation()) <= reach(cast);
        }, "targetwithin", new String[]{"targetinrange"});
        r.condition(cast -> {
            LivingEntity target = cast.caster() instanceof org.bukkit.entity.Mob m ? m.getTarget() : null;
            return target != null && distance(cast.context.casterLocation(), target.getLocation()) > reach(
                    cast);
        }, "targetnotwithin", new String[0]);
        r.condition(cast -> playerNear(cast, reach(cast)), "playerwithin",
                new String[]{"playerswithin", "playersnearby"});
        r.condition(cast -> !playerNear(cast, reach(cast)), "playernotwithin", new String[]{"playersnotwithin"});
        // Counts non-spectator players within the radius; with no amount key the condition always
        // passes.
        r.condition(cast -> {
            Location at = cast.location();
            double radius = cast.number("radius", 10.0, "r");
            int count = 0;
            if (at.getWorld() != null) for (org.bukkit.entity.Player player : at.getWorld().getPlayers())
                if (player.getGameMode() != org.bukkit.GameMode.SPECTATOR
                        && player.getLocation().distanceSquared(at) <= radius * radius) count++;
            return ranged(cast, count, "amount", "a");
        }, "playersinradius", new String[]{"pir"});
        // -- context / probability --
        r.condition(cast -> java.util.concurrent.ThreadLocalRandom.current().nextDouble() < cast.number("chance", 0.5, "c"), "chance",
                new String[0]);
        r.condition(cast -> {
            org.bukkit.entity.Entity subject = subject(cast);
            // The caster's stance comes from the cast state, any other entity's from the runtime.
            // A blank wanted value matches having no stance; otherwise any comma-separated entry
            // matches case-insensitively.
            String stance = subject == cast.caster() ? cast.context.state.stance : runtime.stanceOf(subject);
            String wanted = cast.string("stance", "", "s");
            if (wanted.isBlank()) return stance == null || stance.isBlank();
            for (String one : wanted.split(",")) if (one.trim().equalsIgnoreCase(stance == null ? "" : stance))
                return true;
            return false;
        }, "stance", new String[0]);
        // -- world / time --
        r.condition(cast -> {
            long t = dayTime(cast);
            return t < DUSK || t >= DAWN;
        }, "day", new String[]{"isday"});
        r.condition(cast -> {
            long t = dayTime(cast);
            return t >= DUSK && t < DAWN;
        }, "night", new String[]{"isnight"});
        r.condition(cast -> {
            long t = dayTime(cast);
            // Dusk spans 12000 up to 14000 and so overlaps the start of night.
            return t >= 12000 && t < 14000;
        }, "dusk", new String[0]);
        r.condition(cast -> {
            long t = dayTime(cast);
            // Dawn wraps past the end of the day: 22000 through 23999 and 0 through 999.
            return t >= 22000 || t < 1000;
        }, "dawn", new String[0]);
        r.condition(cast -> ranged(cast, dayTime(cast), "time", "t"), "worldtime", new String[]{"time"});
        r.condition(cast -> {
            Location at = cast.location();
            if (at.getWorld() == null) return false;
            Object biome = at.getWorld().getBiome(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            // Keyed biomes use their key path, so "minecraft:plains" becomes "plains"; any other
            // value falls back to its string form. Each non-blank entry is matched with glob.
            String name = biome instanceof org.bukkit.Keyed keyed ? keyed.getKey().getKey() : String.valueOf(biome);
            String bare = name.toLowerCase(java.util.Locale.ROOT);
            for (String one : cast.string("biome", "", "b").split(",")) if (!one.isBlank() && glob(one, bare))
                return true;
            return false;
        }, "biome", new String[0]);
        r.condition(cast -> {
            org.bukkit.World world = cast.location().getWorld();
            if (world == null) return false;
            // World names compare case-insensitively against a comma-separated list.
            for (String one : cast.string("world", "", "w").split(","))
                if (one.trim().equalsIgnoreCase(world.getName())) return true;
            return false;
        }, "world", new String[0]);
        r.condition(cast -> subject(cast) != null && subject(cast).isOnGround(), "onground",
                new String[]{"grounded"});
        r.condition(cast -> {
            Block block = cast.location().getBlock();
            String wanted = cast.string("material", "", "m", "type", "t");
            // With no material the test passes when the block at the location is not passable;
            // names that match no material are skipped.
            if (wanted.isBlank()) return !block.isPassable();
            for (String one : wanted.split(",")) {
                Material material = Material.matchMaterial(one.trim());
                if (material != null && block.getType() == material) return true;
            }
            return false;
        }, "inblock", new String[0]);
        r.condition(cast -> {
            Location at = cast.location();
            // When the world's highest block at this column is at or below the location's block Y
            // nothing stands above, so "outside" passes and "inside" fails; both fail without a
            // world.
            return at.getWorld() != null && at.getWorld().getHighestBlockYAt(at) <= at.getBlockY();
        }, "outside", new String[]{"insky"});
        r.condition(cast -> {
            Location at = cast.location();
            return at.getWorld() != null && at.getWorld().getHighestBlockYAt(at) > at.getBlockY();
        }, "inside", new String[0]);
        r.condition(cast -> {
            if (!(subject(cast) instanceof LivingEntity body)) return false;
            String type = cast.string("type", "", "t", "potion", "p");
            // A blank type passes when any effect is active; a type that Mechanics.effect cannot
            // resolve fails.
            if (type.isBlank()) return !body.getActivePotionEffects().isEmpty();
            return Mechanics.effect(type).map(body::hasPotionEffect).orElse(false);
        }, "haspotioneffect", new String[]{"haspotion", "haspotioneffects"});
        r.condition(cast -> {
            org.bukkit.entity.Entity subject = subject(cast);
            // The caster never counts as in its own line of sight, and an invalid caster fails.
            return subject != null && subject != cast.caster() && cast.caster().isValid() && cast.caster()
                    .hasLineOfSight(subject);
        }, "lineofsight", new String[]{"inlineofsight", "haslineofsight"});
        // -- target / identity --
        r.condition(cast -> {
            org.bukkit.entity.Entity subject = subject(cast);
            if (subject == null) return false;
            for (String one : cast.string("types", "", "type", "t").split(","))
                if (subject.getType().name().equalsIgnoreCase(one.trim().replace("minecraft:", ""))) return true;
            return false;
        }, "entitytype", new String[]{"mobtype.vanilla", "istype"});
        r.condition(cast -> {
            org.bukkit.entity.Entity subject = subject(cast);
            // Only entities the host knows as custom mobs can pass; an entry matches the full id
            // string or just its path, after trimming and lowercasing.
            java.util.Optional<ContentId> id = subject == null ? java.util.Optional.empty()
                    : runtime.host.mobs().idOf(subject);
            if (id.isEmpty()) return false;
            for (String one : cast.string("types", "", "type", "t", "mobtypes").split(",")) {
                String t = one.trim().toLowerCase(java.util.Locale.ROOT);
                if (id.get().toString().equals(t) || id.get().path().equals(t)) return true;
            }
            return false;
        }, "mobtype", new String[]{"mythicmobtype", "custommob"});
        r.condition(cast -> subject(cast) != null && ranged(cast, runtime.host.level(subject(cast)), "level",
                        "l",
                        "lvl"),
                "level", new String[]{"moblevel"});
        // -- variables --
        r.condition(cast -> {
            String value = variableOf(runtime, cast);
            String wanted = cast.string("value", "", "val", "v");
            if (value == null) return false;
            try {
                // When both sides parse as numbers they compare numerically, so "5" equals "5.0";
                // otherwise they compare as trimmed text, ignoring case.
                return Double.parseDouble(value.trim()) == Double.parseDouble(wanted.trim());
            }
            catch (NumberFormatException e) {
                return value.trim().equalsIgnoreCase(wanted.trim());
            }
        }, "variableequals", new String[]{"varequals", "variableeq", "vareq"});
        r.condition(cast -> {
            String value = variableOf(runtime, cast);
            if (value == null) return false;
            // A value that does not parse as a range, or a variable that is not numeric, fails.
            java.util.Optional<Ranged> range = Ranged.parse(cast.string("value", "", "val", "v", "range", "r"));
            try {
                return range.isPresent() && range.get().test(Double.parseDouble(value.trim()));
            }
            catch (NumberFormatException e) {
                return false;
            }
        }, "variableinrange", new String[]{"varinrange", "variablerange", "varrange"});
        r.condition(cast -> variableOf(runtime, cast) != null, "variableisset",
                new String[]{"varisset", "variableset"});
        // -- threat --
        r.condition(cast -> {
            ThreatTable table = runtime.threatOf(cast.caster());
            org.bukkit.entity.Entity subject = subject(cast);
            // Requires a threat table on the caster and a subject other than the caster; with no
            // threat key, any such subject passes.
            return table != null && subject != null && subject != cast.caster() && ranged(cast,
                    table.get(subject.getUniqueId()),
                    "threat", "amount", "a", "t");
        }, "threat", new String[]{"hasthreat", "onthreattable"});
        // -- relations / entity state --
        r.condition(cast -> {
            String faction = subject(cast) == null ? null : runtime.host.faction(subject(cast));
            String wanted = cast.string("faction", "", "f");
            // A blank wanted value passes for any subject that has a faction.
            if (wanted.isBlank()) return faction != null;
            for (String one : wanted.split(",")) if (one.trim().equalsIgnoreCase(faction == null ? "" : faction))
                return true;
            return false;
        }, "faction", new String[]{"hasfaction"});
        r.condition(cast -> {
            org.bukkit.entity.Entity subject = subject(cast);
            String mine = runtime.host.faction(cast.caster());
            // Fails when the caster has no faction, even if the subject also has none.
            return subject != null && mine != null && mine.equals(runtime.host.faction(subject));
        }, "samefaction", new String[]{"ally"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player, "isplayer",
                new String[]{"player"});
        r.condition(cast -> subject(cast) instanceof Enemy, "ismonster", new String[]{"monster"});
        r.condition(cast -> subject(cast) instanceof LivingEntity, "isliving", new String[]{"living"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Mob m && m.getTarget() != null,
                "incombat", new String[]{"hastarget", "ontarget"});
        // -- weather --
        r.condition(cast -> {
            org.bukkit.World world = cast.location().getWorld();
            return world != null && world.hasStorm();
        }, "raining", new String[]{"israining"});
        r.condition(cast -> {
            org.bukkit.World world = cast.location().getWorld();
            return world != null && world.isThundering();
        }, "thundering", new String[]{"isthundering"});
        // -- skill / misc --
        r.condition(cast -> {
            String skill = cast.string("skill", "", "s");
            // The skill name resolves relative to the casting mob; an unknown skill fails, a known
            // one checks the cast state's cooldown under "skill:" plus its id at the current time.
            return runtime.metaskill(skill, cast.context.mob).map(found -> cast.context.state.cooling("skill:" + found.id, System.currentTimeMillis()))
                    .orElse(false);
        }, "skilloncooldown", new String[]{"oncooldown", "cooldown"});
        r.condition(cast -> subject(cast) != null && subject(cast).getScoreboardTags().contains(cast.string("tag", "", "t")), "hastag",
                new String[]{"scoreboardtag", "tag"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player player && player.hasPermission(cast.string("permission", "", "p")),
                "haspermission",
                new String[]{"permission"});
        r.condition(cast -> {
            if (!(subject(cast) instanceof LivingEntity body) || body.getEquipment() == null) return false;
            org.bukkit.inventory.ItemStack held = body.getEquipment().getItemInMainHand();
            String wanted = cast.string("material", "", "m", "item", "i", "type", "t");
            for (String one : wanted.split(",")) {
                String t = one.trim();
                if (t.isEmpty()) continue;
                // Each entry first matches a custom item id by full string, ignoring case, then a
                // vanilla material; blank entries are skipped.
                java.util.Optional<ContentId> own = runtime.host.items().idOf(held);
                if (own.isPresent() && own.get().toString().equalsIgnoreCase(t)) return true;
                Material material = Material.matchMaterial(t);
                if (material != null && held.getType() == material) return true;
            }
            return false;
        }, "holding", new String[]{"isholding"});
        r.condition(cast -> subject(cast) != null && ranged(cast, subject(cast).getLocation().getY(),
                        "height",
                        "h", "y"), "height",
                new String[]{"altitude", "y"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player player && player.isSneaking(),
                "sneaking", new String[]{"crouching", "issneaking"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player player && player.isSprinting(),
                "sprinting", new String[]{"issprinting"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player player && player.isFlying(),
                "flying", new String[]{"isflying"});
        r.condition(cast -> {
            if (!(subject(cast) instanceof org.bukkit.entity.Player player)) return false;
            String mode = player.getGameMode().name();
            for (String one : cast.string("mode", "", "m", "gamemode").split(","))
                if (one.trim().equalsIgnoreCase(mode)) return true;
            return false;
        }, "gamemode", new String[0]);
        r.condition(cast -> subject(cast) != null && subject(cast).getFireTicks() > 0, "burning",
                new String[]{"isburning", "onfire"});
        r.condition(cast -> subject(cast) instanceof org.bukkit.entity.Player player && player.isBlocking(),
                "blocking", new String[]{"isblocking"});
        // Invalid entities count as dead too.
        r.condition(cast -> subject(cast) != null && (subject(cast).isDead() || !subject(cast).isValid()),
                "dead", new String[]{"isdead"});
        // Reference comparison: passes only when the subject is the caster object itself.
        r.condition(cast -> subject(cast) == cast.caster(), "iscaster", new String[]{"isself"});
        r.condition(cast -> subject(cast) != null && subject(cast).isInsideVehicle(), "mounted",
                new String[]{"isriding", "inside.vehicle"});
        r.condition(cast -> subject(cast) != null && subject(cast).isInWater(), "inwater",
                new String[]{"isinwater"});
    }
}
