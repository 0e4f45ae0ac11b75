package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.VfxInfo;
import ai.resourcepack.engine.api.VfxOptions;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Skill projectiles. A projectile is a point moved by its own velocity, with a
 * {@link SkillContext} kept for it; every "onhit" runs against that context
 * with the thing it touched as the inherited target.
 *
 * <h3>Movement</h3>
 * Each step the position is advanced along the velocity in short pieces, every
 * piece scanning for entities inside the hit box, and the flight ends when it
 * strikes a non-passable block (if asked to). Gravity bends the velocity before
 * the move. A missile turns its velocity toward its target each step, so the
 * shot curves; the speed does not change. When the target is gone the shot
 * carries on in its current direction.
 *
 * <h3>What flies</h3>
 * Left alone the flight is invisible. A {@code bullettype}/{@code bt} option
 * gives it something to fly as: {@code vfx} plays a VFX effect that follows the
 * shot, and {@code item}/{@code display} spawns an item display that is moved to
 * the shot each step. A {@code vfx:&lt;id&gt;} bullettype names the effect in one word.
 *
 * Every flight checks {@code generation} every step and ends when a reload bumps it.
 */
final class Projectiles {

    /** Flights in the air across the whole server. */
    static final int MAX_LIVE = 256;

    /** Longest flight, in ticks. */
    static final long MAX_TICKS = 20L * 60L;

    /**
     * Flights are added, stepped and ended from scheduled tasks that can run on different threads,
     * so the set of live flights is a concurrent one.
     */
    private static final Set<Flight> LIVE = ConcurrentHashMap.newKeySet();

    private Projectiles() {}

    /** Reload or disable: stop every flight where it is. */
    static void stopAll() {
        // The set is copied before the loop. Setting over makes any step still queued return at
        // once, and makes end() a no-op, so onEnd never runs on a stop.
        for (Flight f : List.copyOf(LIVE)) {
            f.over = true;
            removeBullet(f);
        }
        // Emptied here because end() is not called for these flights and so never removes them.
        LIVE.clear();
    }

    /** For the status readout. */
    static int live() { return LIVE.size(); }

    /**
     * Launches a shot from the caster towards the target. Aims at the middle of
     * an entity's height, so a long shot to a tall target does not fly at its feet.
     */
    static boolean launch(SkillRuntime runtime, SkillCastImpl cast, Object target,
                          String mode) {
        // A refused launch returns false and warns once under the "projectiles" key, not once per
        // refusal.
        if (LIVE.size() >= MAX_LIVE) {
            runtime.warnOnce("projectiles",
                "More than " + MAX_LIVE + " skill projectiles at once; "
                    + "new ones are refused until some land.");
            return false;
        }
        LivingEntity caster = cast.caster();
        Flight f = new Flight();
        f.runtime = runtime;
        f.generation = runtime.generation;
        // Exact, case-sensitive match: only the mode "totem" makes a stationary point.
        f.totem = mode.equals("totem");

        // Every slot is read once, up front, not per tick.
        final String src = cast.context.mob + " " + mode;
        f.onTick = runtime.inline(cast.raw("ontick", "ot", "ontickskill"), src);
        f.onHit = runtime.inline(cast.raw("onhit", "oh", "onhitskill"), src);
        f.onEnd = runtime.inline(cast.raw("onend", "oe", "onendskill"), src);
        List<SkillLine> onStart =
            runtime.inline(cast.raw("onstart", "os", "onstartskill"), src);

        // Ticks between steps, rounded and held to 1..20. For example, 2.6 becomes 3.
        f.interval = Math.max(1, Math.min(20,
            Math.round(cast.number("interval", 1, "i"))));
        // Half-sizes of the hit box, held to 0.05..16. The vertical one defaults to the horizontal
        // one.
        f.hR = Math.max(0.05,
            Math.min(16, cast.number("horizontalradius", 1, "hr", "hradius", "radius", "r")));
        f.vR = Math.max(0.05,
            Math.min(16, cast.number("verticalradius", f.hR, "vr", "vradius")));
        // A totem never stops on an entity or a block, whatever the options say.
        f.stopAtEntity = !f.totem && cast.bool("stopatentity", true, "se", "sae");
        f.stopAtBlock = !f.totem && cast.bool("stopatblock", true, "sb", "sab");
        f.hitPlayers = cast.bool("hitplayers", true, "hp");
        f.hitNonPlayers = cast.bool("hitnonplayers", false, "hnp");
        f.hitSelf = cast.bool("hitself", false, "hs");
        // For example, g=4 takes 0.2 blocks/tick off the vertical velocity for every tick of the
        // interval.
        f.gravity = cast.number("gravity", 0, "g") / 20.0D;       // per second -> per tick
        // Weight of the current heading against the direction to the target when homing. 0 turns
        // straight at the target, and larger values turn more slowly.
        f.inertia = Math.max(0, cast.number("inertia", 1.5, "in"));
        // 0 means a totem has no charge limit.
        f.charges = cast.integer("charges", 0, "ch");
        // Each hook below sets its own inherited target on this context before it runs.
        f.context = cast.context.child(List.of());

        Location at;
        if (f.totem) {
            // a stationary point: the cast's location, lifted or dropped, held for `d` ticks.
            at = cast.location();
            at.add(0, cast.number("yoffset", 0, "yo"), 0);
            f.velocity = new Vector();
            f.speed = 0;
            f.maxDistance = Double.MAX_VALUE;
            // In this branch "md" is read as a duration in ticks. In the moving branch the same
            // alias is a distance in blocks.
            f.maxTicks = Math.min(MAX_TICKS,
                Math.max(1, Math.round(cast.number("maxduration", 100,
                    "md", "duration", "d"))));
        } else {
            // step off the caster first, else the first scan finds them standing in
            // their own shot. Up chest height, a little side to side, ahead of them.
            at = caster.getLocation()
                .add(0, cast.number("startyoffset", caster.getHeight() * 0.75, "syo"), 0);
            double side = cast.number("startsideoffset", 0, "sso");
            double fwd = cast.number("startforwardoffset", 0.5, "sfo");
            // The facing is flattened to the horizontal. Looking straight up or down leaves no
            // length, so +Z is used instead.
            Vector face = caster.getLocation().getDirection().setY(0);
            if (face.lengthSquared() < 1.0E-6) face = new Vector(0, 0, 1);
            face.normalize();
            // Horizontal perpendicular to the facing. For example, facing (0,0,1) gives right =
            // (-1,0,0).
            Vector right = new Vector(-face.getZ(), 0, face.getX());
            at.add(face.clone().multiply(fwd)).add(right.multiply(side));

            // aim
            Location aim = (target instanceof Entity) ? aimAt((Entity) target)
                : ((Location) target).clone();
            // Remembering the target lets it be hit even when hitnonplayers is off.
            // hittarget=false leaves it unset.
            if (target instanceof Entity && cast.bool("hittarget", true, "ht")) {
                f.aimed = ((Entity) target).getUniqueId();
            }
            aim.add(0, cast.number("targetyoffset", 0, "tyo"), 0);
            Vector dir = aim.toVector().subtract(at.toVector());
            // When the aim point is the start point, the shot falls back to the caster's look
            // direction, pitch included.
            if (dir.lengthSquared() < 1.0E-6) dir = caster.getLocation().getDirection();

            // horizontal spread: rotate about the world up axis by up to the angle either way.
            double spread = Math.toRadians(cast.number("hspread", 0, "spread"));
            if (spread > 0) {
                // Uniform angle in [-spread, spread].
                dir.rotateAroundY((ThreadLocalRandom.current().nextDouble() * 2 - 1) * spread);
            }

            // Blocks per second, held to 0.01..60, then turned into per tick. The default 5 gives
            // 0.25 blocks/tick.
            f.speed = Math.max(0.01, Math.min(60, cast.number("velocity", 5, "v"))) / 20.0D;
            f.velocity = dir.normalize().multiply(f.speed);

            f.maxDistance = Math.max(1,
                Math.min(256, cast.number("maxdistance", 40, "md", "maxrange", "mr")));
            // Defaults are 400 ticks for a missile and 1200 otherwise. Both are capped at
            // MAX_TICKS.
            f.maxTicks = Math.min(MAX_TICKS, Math.max(1, Math.round(
                cast.number("duration", mode.equals("missile") ? 400 : 1200,
                    "maxduration", "d"))));
            // Only a missile fired at an entity homes. A location target flies straight.
            if (mode.equals("missile") && target instanceof Entity) {
                f.homeOn = (Entity) target;
            }
        }

        World world = at.getWorld();
        // This return comes before the bullet is spawned and before the flight joins LIVE, so
        // nothing is left to clean up.
        if (world == null) return false;
        f.at = at;
        bullet(runtime, cast, f);
        LIVE.add(f);

        // onstart sees the start point as its target.
        f.context.inherited = List.of(at.clone());
        runtime.execute(f.context, onStart, 0);
        Tasks.atLater(runtime.plugin, at, () -> step(f), f.interval);
        return true;
    }

    /** The point on an entity a shot aims at: the middle of its height. */
    private static Location aimAt(Entity e) {
        return e.getLocation().add(0, e.getHeight() * 0.5, 0);
    }

    // ---------------------------------------------------------------- bullet

    /**
     * What flies. Absent means the shot is invisible and nothing here runs.
     * {@code vfx} plays an effect on an item display; {@code item} and
     * {@code display} both draw an item display.
     */
    private static void bullet(SkillRuntime runtime, SkillCastImpl cast, Flight f) {
        // The bullet type is lowercased, so an id taken from "vfx:<id>" arrives lowercased too.
        // The plain vfx option keeps its case.
        String type = cast.string("bullettype", "", "bt", "bullet")
            .toLowerCase(Locale.ROOT);
        String item = cast.string("item", "",
            "material", "mat", "bulletmaterial", "bm", "model");
        String vfx  = cast.string("vfx", "", "bulletvfx");
        // "BULLETTYPE: vfx:nether_star" fires that effect
        if (type.startsWith("vfx:")) {
            vfx = type.substring(4);
            type = "vfx";
        }
        // An explicit type wins. With none given, an item outranks a VFX.
        if (type.isEmpty() && !item.isEmpty())   type = "item";
        if (type.isEmpty() && !vfx.isEmpty())    type = "vfx";

        boolean vfxKind = type.equals("vfx");
        // Any other type leaves the shot invisible.
        if (!type.equals("item") && !type.equals("display") && !vfxKind) return;

        // A VFX bullet is a display with no item, used only as an anchor for the effect to follow.
        ItemStack stack = vfxKind ? null
            : stack(runtime, item.isEmpty() ? "minecraft:fire_charge" : item);
        float scale = (float) Math.max(0.05,
            Math.min(8, cast.number("bulletscale", 0.5, "scale", "bs")));
        Location at = f.at.clone();

        // the display glides to each new point rather than jumping to it.
        f.bullet = Spawning.spawn(at.getWorld(), at, ItemDisplay.class, d -> {
            // Not persistent, so the display is not saved with its chunk.
            d.setPersistent(false);
            if (stack != null) d.setItemStack(stack);
            d.setBillboard(Display.Billboard.CENTER);
            d.setTransformation(new Transformation(new Vector3f(),
                new Quaternionf(), new Vector3f(scale, scale, scale),
                new Quaternionf()));
            // glide over one interval, at most 59 ticks
            teleportDuration(d, (int) Math.min(59, f.interval));
        });

        // Without a VFX service the vfx bullet is an empty, unseen display.
        if (vfxKind && !vfx.isEmpty() && runtime.host.vfx() != null) {
            Optional<VfxInfo> info = runtime.host.vfx().find(vfx);
            if (info.isPresent()) {
                runtime.host.vfx().play(info.get().id(), at, null, VfxOptions.builder()
                    .follow(f.bullet)
                    .loopFor((int) Math.min(MAX_TICKS, f.maxTicks))
                    .scale(Math.max(0.05, cast.number("vfxscale", 1)))
                    .build());
            } else {
                runtime.warnOnce("vfx:" + vfx, "No VFX " + vfx + " (a projectile's bullet).");
            }
        }
    }

    /** Per-version: setTeleportDuration is not on every Bukkit this plugin runs on. */
    private static void teleportDuration(ItemDisplay d, int ticks) {
        try {
            d.getClass().getMethod("setTeleportDuration", int.class).invoke(d, ticks);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // older server: the display snaps, which reads a little rough at speed
        }
    }

    /** {@code namespace:item} through the content registry, a vanilla material, then a fire charge. */
    private static ItemStack stack(SkillRuntime runtime, String written) {
        String value = written.trim();
        Optional<ContentId> id = ContentId.parse(value.toLowerCase(Locale.ROOT));
        // Vanilla ids skip the content registry. A custom id the registry cannot make still falls
        // through to a material lookup.
        if (id.isPresent() && !id.get().namespace().equals("minecraft")) {
            Optional<ItemStack> made = runtime.host.items().create(id.get());
            if (made.isPresent()) return made.get();
        }
        Material mat = Material.matchMaterial(value);
        // A material that is not an item falls back to a fire charge, just like an unknown name.
        return (mat != null && mat.isItem()) ? new ItemStack(mat) : new ItemStack(Material.FIRE_CHARGE);
    }

    // ------------------------------------------------------------------ move

    private static void step(Flight f) {
        SkillRuntime runtime = f.runtime;
        // A flight that was stopped or ended can still have one step queued. That step does
        // nothing.
        if (f.over) return;
        if (f.generation != runtime.generation || !f.context.alive()) {
            end(f, false);
            return;
        }
        World world = f.at.getWorld();
        if (world == null) { end(f, false); return; }
        // lived grows in whole intervals, so it can pass maxTicks by up to one interval less a
        // tick.
        f.lived += f.interval;

        // homing: nudge the velocity towards a target that is still valid.
        if (f.homeOn != null && f.homeOn.isValid() && f.homeOn.getWorld() == world) {
            Vector to = aimAt(f.homeOn).toVector().subtract(f.at.toVector());
            if (to.lengthSquared() > 1.0E-6) {
                // For example, inertia 1.5, heading (1,0,0) and a target along (0,0,1) give steer
                // (1.5,0,1): a turn of about 34°. The length is then reset to speed.
                Vector steer = f.velocity.clone().normalize().multiply(f.inertia).add(to.normalize());
                if (steer.lengthSquared() > 1.0E-6) {
                    f.velocity = steer.normalize().multiply(f.speed);
                }
            }
        }
        // gravity pulls the velocity down over the interval.
        f.velocity.setY(f.velocity.getY() - f.gravity * f.interval);

        // Walk the whole interval in small steps, so a fast shot cannot step over a
        // mob sized hit box between one tick and the next.
        Vector move = f.velocity.clone().multiply(f.interval);
        double total = move.length();
        // Pieces are at most 0.5 blocks long. For example, 0.75 blocks/tick over a 4-tick interval
        // moves 3 blocks in 6 pieces.
        int pieces = Math.max(1, (int) Math.ceil(total / 0.5D));
        Vector piece = move.clone().multiply(1.0 / pieces);

        for (int i = 0; i < pieces; i++) {
            // A shot that does not move, such as a totem without gravity, still scans once per
            // piece at its point.
            if (total > 0) {
                Location ahead = f.at.clone().add(piece);
                // A point this thread does not own: move there and stop stepping;
                // the next step is scheduled at that point.
                if (!Tasks.owns(ahead)) {
                    f.at = ahead;
                    break;
                }
                f.at = ahead;
                f.travelled += piece.length();
                if (f.stopAtBlock && solid(ahead.getBlock())) {
                    end(f, true);
                    return;
                }
            }
            // Only a hit that ended the flight stops the walk. Otherwise the remaining pieces keep
            // scanning, and the hit set keeps anyone from being struck twice.
            if (hits(f) && f.over) return;
        }

        moveBullet(f);
        if (!f.onTick.isEmpty()) {
            // The run's executed count starts from zero for each hook run.
            f.context.run.executed = 0;
            f.context.inherited = List.of(f.at.clone());
            runtime.execute(f.context, f.onTick, 0);
        }
        // A totem with charges spends one each step; the last one ends it.
        if (f.totem && f.charges > 0) {
            f.charges--;
            if (f.charges == 0) { end(f, true); return; }
        }
        // Limits are checked after onTick, so the last step's onTick still runs.
        if (f.travelled >= f.maxDistance || f.lived >= f.maxTicks) {
            end(f, true);
            return;
        }
        // Scheduled at the new point, so the next step runs wherever that point is owned.
        Tasks.atLater(runtime.plugin, f.at.clone(), () -> step(f), f.interval);
    }

    /** A block a shot cannot pass through. */
    private static boolean solid(Block b) {
        // Anything passable, such as air or tall grass, lets the shot through.
        return !b.isPassable();
    }

    /** Runs onhit on every new living entity around the shot. Returns whether anything was hit. */
    private static boolean hits(Flight f) {
        World world = f.at.getWorld();
        boolean struck = false;
        LivingEntity shooter = f.context.caster;

        // The box reaches hR either way horizontally and vR either way vertically. The default
        // radius 1 makes a 2×2×2 box.
        for (Entity e : world.getNearbyEntities(f.at, f.hR, f.vR, f.hR)) {
            if (!(e instanceof LivingEntity) || e.isDead()) continue;
            // Each entity is hit once per flight; the shooter only on request.
            if (f.hit.contains(e.getUniqueId())) continue;
            // With hitself on, a non-player caster also gets past the non-player filter below.
            if (e == shooter && !f.hitSelf) continue;

            // A player in creative or spectator is never hit.
            if (e instanceof Player) {
                GameMode mode = ((Player) e).getGameMode();
                if (!f.hitPlayers || mode == GameMode.SPECTATOR
                    || mode == GameMode.CREATIVE) continue;
            } else if (!f.hitNonPlayers && e != shooter
                && !e.getUniqueId().equals(f.aimed)) {
                // other non-players only when asked for, or when aimed at.
                continue;
            }
            // Armour stands and markers are not targets.
            if (e instanceof ArmorStand || e.getType().name().equals("MARKER")) continue;

            // The entity is recorded before onhit runs, so nothing onhit causes can strike it
            // again in this flight.
            f.hit.add(e.getUniqueId());
            struck = true;
            f.context.run.executed = 0;
            f.context.inherited = List.of(e);
            f.runtime.execute(f.context, f.onHit, 0);
            if (f.context.mob != null) f.runtime.projectileHit(shooter, f.context.mob, e);

            if (f.totem && f.charges > 0) {
                f.charges--;
                if (f.charges == 0) { end(f, true); return true; }
            }
            // The first hit ends the flight. Others in the same box are not struck.
            if (f.stopAtEntity) { end(f, true); return true; }
        }
        return struck;
    }

    /** Carries the item display to the new point. One that left the world no longer moves. */
    private static void moveBullet(Flight f) {
        ItemDisplay b = f.bullet;
        if (b == null || !b.isValid()) return;
        Tasks.teleport(b, f.at.clone());
    }

    /** The flight is over. Onend runs only when asked for and no reload came in between. */
    private static void end(Flight f, boolean landed) {
        // end() can be reached from both hits and step, so it runs its work only once.
        if (f.over) return;
        f.over = true;
        LIVE.remove(f);
        removeBullet(f);
        // landed=false covers a reload, a dead context and a lost world. None of these run onEnd.
        if (landed && !f.onEnd.isEmpty() && f.generation == f.runtime.generation) {
            f.context.run.executed = 0;
            f.context.inherited = List.of(f.at.clone());
            f.runtime.execute(f.context, f.onEnd, 0);
        }
    }

    private static void removeBullet(Flight f) {
        ItemDisplay b = f.bullet;
        f.bullet = null;
        if (b == null) return;
        // The display is removed on the thread that owns it, or the removal is scheduled there.
        if (Tasks.owns(b)) {
            b.remove();
        } else {
            Tasks.on(f.runtime.plugin, b, b::remove);
        }
    }

    /** One shot in the air. */
    private static final class Flight {
        SkillRuntime runtime;
        SkillContext context;
        Location at;
        Vector velocity;
        double speed;
        long interval;

        double maxDistance;          // blocks
        long maxTicks;
        double travelled;
        long lived;

        double hR, vR;
        double gravity;              // blocks/tick^2
        double inertia;
        boolean stopAtEntity;
        boolean stopAtBlock;
        boolean hitPlayers;
        boolean hitNonPlayers;
        boolean hitSelf;
        boolean totem;
        int charges;

        Entity homeOn;               // missile
        UUID aimed;

        List<SkillLine> onTick;
        List<SkillLine> onHit;
        List<SkillLine> onEnd;

        /**
         * Touched only from this flight's own steps.
         */
        final Set<UUID> hit = new HashSet<>();
        ItemDisplay bullet;
        int generation;
        boolean over;
    }

    // ------------------------------------------------------------ chained bounce

    /**
     * A chain: starting at the hit, strike up to {@code bounces} more targets,
     * each the nearest not yet struck around the last one, after a delay.
     */
    static boolean chain(SkillRuntime runtime, SkillCastImpl cast, LivingEntity first) {
        // Held to 0..32. With 2, the first target plus two more each run onbounce, for three runs
        // in all.
        int bounces = Math.max(0, Math.min(32, cast.integer("bounces", 2, "b")));
        double radius = Math.max(0.5,
            Math.min(32, cast.number("bounceradius", 5, "radius", "r", "br")));
        // ticks between one bounce and the next, at least one
        long delay = Math.max(1, Math.round(
            cast.number("bouncedelay", 4, "bd", "delay")));
        boolean players = cast.bool("hitplayers", true, "hp");
        boolean others = cast.bool("hitnonplayers", false, "hnp");

        // `onhit` is accepted as another name for the bounce slot.
        List<SkillLine> onBounce = runtime.inline(
            cast.raw("onbounce", "ob", "onbounceskill", "onhit", "oh"),
            cast.context.mob + " chain");

        SkillContext context = cast.context.child(List.of());
        // The set is shared by every bounce of this chain. The caster is put in first, so a chain
        // never strikes it.
        Set<UUID> struck = new HashSet<>();
        struck.add(cast.caster().getUniqueId());
        bounce(runtime, context, first, onBounce, bounces, radius, delay, players, others,
            struck, runtime.generation);
        return true;
    }

    private static void bounce(SkillRuntime runtime, SkillContext context,
                               LivingEntity at, List<SkillLine> onBounce, int left,
                               double radius, long delay, boolean players, boolean others,
                               Set<UUID> struck, int generation) {
        // A reload stops the chain between bounces.
        if (generation != runtime.generation) return;
        if (!at.isValid() || at.isDead()) return;
        // Added before onbounce runs, so this target cannot be picked again.
        struck.add(at.getUniqueId());
        // A bounce is a cast of its own, not a continuation of the last one.
        context.run.executed = 0;
        context.inherited = List.of(at);
        runtime.execute(context, onBounce, 0);

        if (left <= 0) return;
        // Find the next one around THIS struck point, not around the caster.
        LivingEntity next = null;
        double nearest = Double.MAX_VALUE;
        for (Entity e : at.getWorld()
                .getNearbyEntities(at.getLocation(), radius, radius, radius)) {
            if (!(e instanceof LivingEntity) || e.isDead()) continue;
            if (struck.contains(e.getUniqueId())) continue;
            if (e instanceof ArmorStand) continue;
            if (e instanceof Player) {
                GameMode mode = ((Player) e).getGameMode();
                if (!players || mode == GameMode.SPECTATOR
                    || mode == GameMode.CREATIVE) continue;
            } else if (!others) {
                continue;
            }
            // getNearbyEntities returns a cube, and this check trims it to a sphere. For radius 5,
            // an entity at (5,5,5) from the point is 75 > 25 away and is skipped.
            double d = e.getLocation().distanceSquared(at.getLocation());
            if (d <= radius * radius && d < nearest) {
                nearest = d;
                next = (LivingEntity) e;
            }
        }
        if (next == null) return;
        final LivingEntity target = next;
        Tasks.onLater(runtime.plugin, target,
            () -> bounce(runtime, context, target, onBounce, left - 1, radius, delay,
                players, others, struck, generation),
            () -> { },
            delay);
    }

}
