/*
 * Turns an @name reference from a skill line into a list of targets, each either a Bukkit Entity
 * or a Location. resolve looks the name up in runtime.registry, runs the targeter with a
 * SkillCastImpl built from the reference's arguments, and hands a mutable copy of the result to
 * options, which filters by conditions and ignored types, then sorts, limits and offsets in that
 * order. install has to have registered the targeters before resolve can find any of them; each
 * registration is one lambda under several aliases. The lambdas share the helpers near,
 * targetable, parent, mobTarget, one and scatter, and entities gives callers an entity-only view
 * of a result.
 */
package ai.resourcepack.engine.core.skill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.persistence.PersistentDataType;

/**
 * The standard targeter arsenal. {@code @Self}/{@code @Caster}/{@code @Boss}/{@code @Mob} are one
 * targeter under four names. Everything that names a location returns a <i>location</i>, not an entity.
 * <p>
 * Shapes are capped at {@link #CAP} points and scatters at 64 samples.
 */
final class Targeters {

    /** Hard ceiling on any see-and-point targeter's result set. */
    static final int CAP = 128;

    private Targeters() {}

    /** Find one key's targets, apply the uniform options, return the set; an unknown or failing targeter yields nothing. */
    static List<Object> resolve(SkillRuntime runtime, SkillContext context, SkillLine.Ref ref) {
        // findTargeter answers null for an unknown name; the warning key includes the name, so
        // each missing name gets its own key.
        SkillRegistry.Targeter targeter = runtime.registry.findTargeter(ref.name);
        if (targeter == null) {
            runtime.warnOnce("targeter:" + ref.name, "No targeter @" + ref.name + "; that line aims at nothing.");
            return List.of();
        }
        // The same cast serves the targeter and options(), so a targeter's own arguments and the
        // uniform options (limit, sort, offsets) are read from one argument set.
        SkillCastImpl cast = new SkillCastImpl(runtime, context, ref.args, null);
        List<Object> found;
        try {
            // options() removes, sorts and shuffles in place, so the result is copied into an
            // ArrayList whatever kind of list the targeter returned.
            found = new ArrayList<>(targeter.find(cast));
        } catch (RuntimeException e) {
            // A targeter throwing is broken content; announce it once and aim at nothing this cast.
            runtime.warnOnce("tthrew:" + ref.name, "Targeter @" + ref + " failed: " + e);
            return List.of();
        }
        // The order inside options matters: conditions and ignore shrink the set before sort and
        // limit, so limit=1 with sort=NEAREST gives the nearest target that survived the filters.
        return options(runtime, context, cast, found);
    }

    /** Conditions, ignore, sort, limit, offset — applied to every targeter's result, once, here. */
    private static List<Object> options(SkillRuntime runtime, SkillContext context,
                                        SkillCastImpl cast, List<Object> found) {
        // Conditions re-enter the runtime with each target as the context's subject; negation inverts.
        String conditions = cast.raw("conditions", "cond");
        // An empty result skips condition parsing entirely.
        if (conditions != null && found.size() > 0) {
            List<SkillLine.Cond> parsed = new ArrayList<>();
            // A bare condition is wrapped as an inline list, so "isPlayer" becomes "[ - isPlayer
            // ]" and the same parser handles one condition or a bracketed list.
            for (String text : SkillParser.inline(conditions.trim()
                    .startsWith("[") ? conditions : "[ - " + conditions + " ]")) {
                SkillParser.Parsed p = SkillParser.condition(text, false);
                // Text that fails to parse is skipped silently and filters nothing; only the first
                // condition of each parsed line is used.
                if (p.ok()) {
                    parsed.add(p.line.conditions.get(0));
                }
            }
            found.removeIf(target -> {
                for (SkillLine.Cond cond : parsed) {
                    // pass is the test result flipped by negate. Example: action "true", test
                    // false, no negate gives pass false, and the target is dropped; action
                    // "false", test true gives pass true, which matches, so it is dropped too.
                    boolean pass = runtime.test(context, cond, target) != cond.negate;
                    // dropped when a "false" condition passes or any other condition fails
                    if (pass == cond.action.equals("false")) {
                        return true;
                    }
                }
                return false;
            });
        }

        String ignore = cast.raw("ignore", "ignoretypes");
        if (ignore != null) {
            // Upper-casing happens before the prefix is stripped, so "minecraft:zombie, Skeleton"
            // becomes [ZOMBIE, SKELETON].
            List<String> types = java.util.Arrays.stream(ignore.split(","))
                    .map(type -> type.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "")).toList();
            // Only entities can be ignored; locations always pass. The names, trimmed and without
            // minecraft:, are compared against upper-case EntityType names.
            found.removeIf(target -> target instanceof org.bukkit.entity.Entity e
                    && types.contains(e.getType().name()));
        }

        // The default "" matches no case, so without a sort option the targeter's own order is
        // kept.
        String sort = cast.string("sort", "", "sortby").toUpperCase(Locale.ROOT);
        org.bukkit.Location from = context.casterLocation();
        switch (sort) {
            case "NEAREST" -> found.sort(Comparator.comparingDouble(t -> distance(from, t)));
            // The explicit Comparator.<Object> type is needed for reversed() to compile on the
            // lambda.
            case "FURTHEST" -> found.sort(Comparator.<Object>comparingDouble(t -> distance(from, t)).reversed());
            case "RANDOM" -> java.util.Collections.shuffle(found, ThreadLocalRandom.current());
            // Locations and other non-living targets count as Double.MAX_VALUE health, so they
            // sort last for LOWEST_HEALTH and first for HIGHEST_HEALTH.
            case "LOWEST_HEALTH" -> found.sort(Comparator.comparingDouble(Targeters::health));
            case "HIGHEST_HEALTH" ->
                    found.sort(Comparator.<Object>comparingDouble(Targeters::health).reversed());
            default -> { }
        }
        // A limit of zero or less means no limit. subList is copied so the result no longer
        // depends on the longer list behind it.
        int limit = cast.integer("limit", 0, "lim");
        if (limit > 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, limit));
        }

        // The offsets move Location targets only; entities pass through unchanged.
        double xo = cast.number("xoffset", 0, "xo");
        double yo = cast.number("yoffset", 0, "yo");
        double zo = cast.number("zoffset", 0, "zo");
        double fo = cast.number("forwardoffset", 0, "fo", "foffset");
        double so = cast.number("sideoffset", 0, "so", "soffset");
        if (xo != 0 || yo != 0 || zo != 0 || fo != 0 || so != 0) {
            List<Object> moved = new ArrayList<>();
            for (Object target : found) {
                if (target instanceof org.bukkit.Location at) {
                    org.bukkit.Location out = at;
                    if (fo != 0 || so != 0) {
                        // The clone takes the caster's yaw, so the forward and side offsets are
                        // worked out from the caster's facing, not the location's own, and the
                        // original's yaw is left alone.
                        org.bukkit.Location facing = at.clone();
                        facing.setYaw(from.getYaw());
                        out = SkillMath.forward(facing, fo, so);
                    }
                    // x, y and z offsets are added after the forward and side step, along world
                    // axes.
                    moved.add(out.add(xo, yo, zo));
                } else {
                    moved.add(target);
                }
            }
            found = moved;
        }
        return found;
    }

    /**
     * Squared distance is used only for ordering, so no square root is needed. A target in another
     * world gets MAX_VALUE and sorts as furthest. Anything that is not an Entity is cast to
     * Location.
     */
    private static double distance(org.bukkit.Location from, Object target) {
        org.bukkit.Location at = target instanceof org.bukkit.entity.Entity e
                ? e.getLocation() : (org.bukkit.Location) target;
        return at.getWorld() != from.getWorld() ? Double.MAX_VALUE : at.distanceSquared(from);
    }

    private static double health(Object target) {
        return target instanceof org.bukkit.entity.LivingEntity le ? le.getHealth() : Double.MAX_VALUE;
    }

    // --- the targeters themselves --------------------------------------------------------------------

    /** Spectators are nobody; dead things answer no questions. */
    private static boolean targetable(org.bukkit.entity.Entity entity) {
        // Invalid or dead entities fail; after that, spectator players are the only other
        // exclusion.
        if (!entity.isValid() || entity.isDead()) {
            return false;
        }
        return !(entity instanceof org.bukkit.entity.Player p)
                || p.getGameMode() != org.bukkit.GameMode.SPECTATOR;
    }

    /** Entities near a point, filtered, capped. The one search behind every "in radius" targeter. */
    private static List<Object> near(SkillCastImpl cast, org.bukkit.Location centre, double radius,
                                     java.util.function.Predicate<org.bukkit.entity.Entity> keep) {
        // A null world or a radius of zero or less returns an empty list that callers can still
        // modify.
        List<Object> out = new ArrayList<>();
        org.bukkit.World world = centre.getWorld();
        if (world == null || radius <= 0) {
            return out;
        }
        // For example, radius 300 searches 256.
        double r = Math.min(radius, 256); // radius capped at 256
        // The caster is skipped unless targetself, self or ts is true.
        boolean self = cast.bool("targetself", false, "self", "ts");
        for (org.bukkit.entity.Entity entity : world.getNearbyEntities(centre, r, r, r)) {
            if (entity == cast.caster() && !self) {
                continue;
            }
            if (!targetable(entity) || !keep.test(entity)) {
                continue;
            }
            // getNearbyEntities searches a cube of half-size r; this trims its corners. With r=5,
            // an entity offset (4,0,4) is inside the cube but 32 > 25, so it is left out.
            if (entity.getLocation().distanceSquared(centre) <= r * r) { // box is not sphere
                out.add(entity);
                // The search stops at CAP matches, so which 128 come back depends on the order the
                // world returns them.
                if (out.size() >= CAP) {
                    break;
                }
            }
        }
        return out;
    }

    /** The summoner of a minion: the entity whose UUID is stored under the runtime's parent key, if still here. */
    private static java.util.Optional<org.bukkit.entity.Entity> parent(SkillRuntime runtime,
                                                                      org.bukkit.entity.Entity child) {
        // The child's persistent data holds the summoner's UUID as text under runtime.parentKey;
        // no entry means no parent.
        String written = child.getPersistentDataContainer().get(runtime.parentKey, PersistentDataType.STRING);
        if (written == null) {
            return java.util.Optional.empty();
        }
        // A stored string that is not a UUID yields empty instead of throwing out of the targeter.
        try {
            // getEntity returns null for an entity not present on the server, which ofNullable
            // turns into empty.
            return java.util.Optional.ofNullable(
                    runtime.plugin.getServer().getEntity(UUID.fromString(written)));
        } catch (IllegalArgumentException malformed) {
            return java.util.Optional.empty();
        }
    }

    /** A mob's current target; null when the caster is not a mob. */
    private static org.bukkit.entity.LivingEntity mobTarget(SkillCastImpl cast) {
        // Only a Mob has a target to read here; players and other entities give null.
        return cast.caster() instanceof org.bukkit.entity.Mob mob ? mob.getTarget() : null;
    }

    /**
     * Always returns a mutable list, empty for null, because options() edits results in place.
     */
    private static List<Object> one(Object target) {
        return target == null ? new ArrayList<>() : new ArrayList<>(List.of(target));
    }

    /**
     * Each targeter call takes the lambda followed by every alias it answers to.
     */
    static void install(SkillRuntime runtime) {
        SkillRegistry r = runtime.registry;

        // === the caster & friends ===
        r.targeter(cast -> one(cast.caster()), "self", "caster", "boss", "mob");
        // Empty when the caster is not a Mob or has no current target.
        r.targeter(cast -> one(mobTarget(cast)), "target", "t");
        // The trigger may be null, which yields an empty list.
        r.targeter(cast -> one(cast.context.trigger), "trigger");
        // Searches players within radius (default 32), sorts them by squared distance and keeps
        // the first.
        r.targeter(cast -> {
            List<Object> players = near(cast, cast.context.casterLocation(),
                    cast.number("radius", 32, "r"), entity -> entity instanceof org.bukkit.entity.Player);
            org.bukkit.Location from = cast.context.casterLocation();
            players.sort(Comparator.comparingDouble(t -> distance(from, t)));
            return players.isEmpty() ? new ArrayList<>() : one(players.get(0));
        }, "nearestplayer", "np");
        r.targeter(cast -> one(parent(runtime, cast.caster()).orElse(null)),
                "parent", "summoner", "owner");
        // UUIDs that no longer resolve, or whose entity fails targetable, are skipped; the
        // children set itself is not changed.
        r.targeter(cast -> {
            List<Object> out = new ArrayList<>();
            for (UUID id : cast.context.state.children) {
                org.bukkit.entity.Entity entity = runtime.plugin.getServer().getEntity(id);
                if (entity != null && targetable(entity)) {
                    out.add(entity);
                }
            }
            return out;
        }, "children", "child", "summons");

        // === see and point ===
        r.targeter(cast -> near(cast, cast.context.casterLocation(),
                cast.number("radius", 5, "r"), entity -> entity instanceof org.bukkit.entity.Player),
                "playersinradius", "pir", "pinr");
        // The filter keeps every entity, so this is the unfiltered radius search.
        r.targeter(cast -> near(cast, cast.context.casterLocation(),
                cast.number("radius", 5, "r"), entity -> true), "entitiesinradius", "eir", "einr", "e");
        r.targeter(cast -> near(cast, cast.context.casterLocation(),
                cast.number("radius", 5, "r"),
                entity -> entity instanceof org.bukkit.entity.LivingEntity),
                "livinginradius", "lir", "livingentitiesinradius", "leir");
        // Lowercased once; "Zombie, skeleton" splits into "zombie" and " skeleton", and each entry
        // is trimmed when compared below.
        r.targeter(cast -> {
            String types = cast.string("types", "", "type", "t", "mobtypes").toLowerCase(Locale.ROOT);
            List<String> wanted = types.isBlank() ? List.of() : List.of(types.split(","));
            return near(cast, cast.context.casterLocation(), cast.number("radius", 5, "r"), entity -> {
                // Players never count as mobs, even if a type name would match them.
                if (!(entity instanceof org.bukkit.entity.LivingEntity) || entity instanceof org.bukkit.entity.Player) {
                    return false;
                }
                if (wanted.isEmpty()) {
                    return true; // "mobsinradius" means mobs
                }
                // Content id, its path, or the vanilla type name.
                java.util.Optional<ai.resourcepack.engine.api.ContentId> id =
                        runtime.host.mobs().idOf(entity);
                for (String type : wanted) {
                    String t = type.trim();
                    // A mob matches on its full content id, on the id's path alone, or on its
                    // vanilla type name ignoring case.
                    if (id.isPresent() && (id.get().toString().equals(t) || id.get().path().equals(t))) {
                        return true;
                    }
                    if (entity.getType().name().equalsIgnoreCase(t)) {
                        return true;
                    }
                }
                return false;
            });
        }, "mobsinradius", "mir", "minr");
        // Every targetable player in the caster's world, with no radius and not capped at CAP.
        r.targeter(cast -> {
            org.bukkit.Location from = cast.context.casterLocation();
            List<Object> out = new ArrayList<>();
            if (from.getWorld() != null) {
                for (org.bukkit.entity.Player player : from.getWorld().getPlayers()) {
                    if (targetable(player)) {
                        out.add(player);
                    }
                }
            }
            return out; // not capped
        }, "playersinworld", "world", "piw");
        // Every targetable online player on the server, whatever their world.
        r.targeter(cast -> {
            List<Object> out = new ArrayList<>();
            for (org.bukkit.entity.Player player : runtime.plugin.getServer().getOnlinePlayers()) {
                if (targetable(player)) {
                    out.add(player);
                }
            }
            return out;
        }, "playersonserver", "server", "everyone");

        // The cone is found in two passes: a radius search with range (default 8), then
        // SkillMath.inCone with angle (default 45) against the caster location.
        r.targeter(cast -> {
            org.bukkit.Location from = cast.context.casterLocation();
            double angle = cast.number("angle", 45, "a");
            List<Object> found = near(cast, from, cast.number("range", 8, "r", "radius"),
                    entity -> entity instanceof org.bukkit.entity.LivingEntity);
            // The cast is sound because near only ever returns entities.
            found.removeIf(t -> !SkillMath.inCone(from, ((org.bukkit.entity.Entity) t).getLocation(), angle));
            return found;
        }, "livingincone", "lic", "entitiesincone", "eic");
        r.targeter(cast -> {
            // The lookup goes through the registry, so this follows whatever is registered as
            // livingincone and then keeps players only; removeIf needs that result to be mutable.
            List<Object> found = runtime.registry.findTargeter("livingincone").find(cast);
            found.removeIf(t -> !(t instanceof org.bukkit.entity.Player));
            return found;
        }, "playersincone");
        r.targeter(cast -> {
            org.bukkit.Location from = cast.context.casterLocation();
            // Ring example: min 3, max 10; an entity 2 blocks away has 4 < 9 and is removed, one 5
            // away stays.
            double min = cast.number("min", 0, "minradius", "minr");
            List<Object> found = near(cast, from, cast.number("max", 10, "maxradius", "maxr", "radius", "r"),
                    entity -> entity instanceof org.bukkit.entity.LivingEntity);
            found.removeIf(t -> ((org.bukkit.entity.Entity) t).getLocation().distanceSquared(from) < min * min);
            return found;
        }, "entitiesinring", "eirr", "livinginring");
        r.targeter(cast -> {
            org.bukkit.Location from = cast.context.casterLocation();
            double min = cast.number("min", 0, "minradius", "minr");
            List<Object> found = near(cast, from, cast.number("max", 10, "maxradius", "maxr", "radius", "r"),
                    entity -> entity instanceof org.bukkit.entity.Player);
            found.removeIf(t -> ((org.bukkit.entity.Entity) t).getLocation().distanceSquared(from) < min * min);
            return found;
        }, "playersinring", "pirr");

        // === threat ===
        r.targeter(cast -> {
            // With no threat table the current mob target stands in, as with the other threat
            // targeters.
            ThreatTable table = runtime.threatOf(cast.caster());
            if (table == null) {
                return one(mobTarget(cast)); // a boss with no list still has an enemy
            }
            List<UUID> order = table.entries();
            // The entries are sorted highest threat first by comparing b before a.
            order.sort((a, b) -> Double.compare(table.get(b), table.get(a)));
            List<Object> out = new ArrayList<>();
            for (UUID id : order) {
                org.bukkit.entity.Entity entity = runtime.plugin.getServer().getEntity(id);
                // Entities that are gone or invalid are skipped, so the list can be shorter than
                // the table.
                if (entity != null && entity.isValid()) {
                    out.add(entity);
                }
            }
            return out;
        }, "threattable", "tt", "threattableplayers", "ttp");
        r.targeter(cast -> {
            ThreatTable table = runtime.threatOf(cast.caster());
            if (table == null) {
                return one(mobTarget(cast));
            }
            // An empty table gives null, and one() turns that into an empty list.
            UUID pick = table.random(ThreadLocalRandom.current());
            return one(pick == null ? null : runtime.plugin.getServer().getEntity(pick));
        }, "randomthreattarget", "rtt");
        r.targeter(cast -> {
            // Same pick, location instead of entity.
            ThreatTable table = runtime.threatOf(cast.caster());
            org.bukkit.entity.Entity pick = table == null ? mobTarget(cast)
                    : runtime.plugin.getServer().getEntity(
                    java.util.Optional.ofNullable(table.random(ThreadLocalRandom.current()))
                            .orElse(new UUID(0, 0)));
            // The picked entity's location at the time of the cast, or nothing when there was no
            // pick.
            return one(pick == null ? null : pick.getLocation());
        }, "randomthreattargetlocation", "rttl");

        // === where ===
        r.targeter(cast -> one(cast.context.casterLocation()), "selflocation",
                "casterlocation", "selfloc", "bosslocation", "moblocation");
        // A caster that is no longer valid falls back to its context location raised by 1.6.
        r.targeter(cast -> one(cast.caster().isValid()
                ? cast.caster().getEyeLocation()
                : cast.context.casterLocation().add(0, 1.6, 0)), "selfeyelocation", "eyelocation",
                "castereyelocation", "sel");
        // Defaults are 5 forward and 0 to the side; y is then added straight to the height.
        r.targeter(cast -> one(SkillMath.forward(cast.context.casterLocation(),
                cast.number("forward", 5, "f"), cast.number("side", 0, "s"))
                .add(0, cast.number("y", 0), 0)), "forward");
        r.targeter(cast -> {
            org.bukkit.entity.LivingEntity target = mobTarget(cast);
            return target == null ? new ArrayList<>() : one(target.getLocation());
        }, "targetlocation", "tl", "targetloc");
        r.targeter(cast -> cast.context.trigger == null ? new ArrayList<>()
                : one(cast.context.trigger.getLocation()), "triggerlocation", "triggerloc");
        // "10, 64, -5" becomes a location in the caster's world; fewer than three parts or any
        // non-number gives nothing, and parts beyond the third are ignored.
        r.targeter(cast -> {
            String coordinates = cast.string("coordinates", "", "c", "coords", "location", "l");
            String[] parts = coordinates.split(",");
            if (parts.length < 3) {
                return new ArrayList<>();
            }
            try {
                org.bukkit.Location from = cast.context.casterLocation();
                return one(new org.bukkit.Location(from.getWorld(),
                        Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[1].trim()),
                        Double.parseDouble(parts[2].trim())));
            } catch (NumberFormatException broken) {
                return new ArrayList<>();
            }
        }, "location", "loc", "l");
        // Same result as selflocation, under its own names.
        r.targeter(cast -> one(cast.context.casterLocation()), "origin", "source");
        r.targeter(cast -> {
            Object[] at = cast.context.state.spawnedAt;
            org.bukkit.Location here = cast.context.casterLocation();
            // spawnedAt holds a world name and then x, y, z; when nothing was recorded or the
            // caster is now in another world, its current location is used instead.
            if (at == null || at[0] == null || here.getWorld() == null
                    || !here.getWorld().getName().equals(at[0])) {
                return one(here);
            }
            return one(new org.bukkit.Location(here.getWorld(),
                    (double) at[1], (double) at[2], (double) at[3]));
        }, "spawnlocation", "casterspawnlocation", "spawnloc");

        // === the shapes ===
        r.targeter(cast -> new ArrayList<>(SkillMath.ring(cast.context.casterLocation(),
                cast.number("radius", 5, "r"), Math.min(CAP, cast.integer("points", 8, "p")))), "ring");
        // Each shape's point count is capped at CAP, so points=500 asks SkillMath for 128.
        r.targeter(cast -> new ArrayList<>(SkillMath.cone(cast.context.casterLocation(),
                cast.number("angle", 45, "a"), cast.number("range", 8, "r"),
                Math.min(CAP, cast.integer("points", 16, "p")))), "cone");
        r.targeter(cast -> new ArrayList<>(SkillMath.sphere(cast.context.casterLocation(),
                cast.number("radius", 5, "r"), Math.min(CAP, cast.integer("points", 20, "p", "amount", "a")))),
                "sphere");

        // === scatters: amount clamped to 1..64 ===
        r.targeter(cast -> scatter(cast, cast.context.casterLocation()), "randomlocationsnearcaster",
                "rlnc", "randomlocationsnearself");
        r.targeter(cast -> {
            org.bukkit.entity.LivingEntity target = mobTarget(cast);
            // Scatters around the mob's target, or the trigger when there is none; with neither
            // there is nothing.
            org.bukkit.entity.Entity around = target != null ? target : cast.context.trigger;
            return around == null ? new ArrayList<>() : scatter(cast, around.getLocation());
        }, "randomlocationsneartargets", "rlnt", "randomlocationsneartarget");
        r.targeter(cast -> {
            List<Object> out = new ArrayList<>();
            for (Object player : near(cast, cast.context.casterLocation(),
                    cast.number("radius", 5, "r"), entity -> entity instanceof org.bukkit.entity.Player)) {
                // The radius search returns entities, which are turned into their locations here.
                out.add(((org.bukkit.entity.Entity) player).getLocation());
            }
            return out;
        }, "playerlocationsinradius", "plir");
    }

    /** Random spheroid samples, {@code amount} clamped to 1..64, each a fresh Location to consume. */
    private static List<Object> scatter(SkillCastImpl cast, org.bukkit.Location centre) {
        List<Object> out = new ArrayList<>();
        // Example: amount 100 becomes 64, and amount 0 or a negative becomes 1.
        int amount = Math.max(1, Math.min(64, cast.integer("amount", 1, "a")));
        double min = cast.number("minradius", 0, "minr");
        // The outer radius defaults to 5 and the inner to 0, so by default samples can fall
        // anywhere up to 5 from the centre.
        double max = cast.number("radius", 5, "r", "maxradius", "maxr");
        for (int i = 0; i < amount; i++) {
            out.add(SkillMath.scatter(centre, min, max, ThreadLocalRandom.current()));
        }
        return out;
    }

    /** Entity-only view of a result list. */
    static List<org.bukkit.entity.Entity> entities(Collection<Object> found) {
        // Location entries are dropped, and the entities keep their order.
        List<org.bukkit.entity.Entity> out = new ArrayList<>();
        for (Object o : found) {
            if (o instanceof org.bukkit.entity.Entity e) {
                out.add(e);
            }
        }
        return out;
    }
}
