/*
 * Turns skill-line mechanic names into runnable effects. `install` registers each body with its
 * names and aliases through `each`, `entities`, `living`, `places` or `group`, so the registry can
 * later call `run` with a context, a skill line and the resolved target list. Per-target wrappers
 * build a fresh `SkillCastImpl` for every target and send entities or locations to the matching
 * handler. `group` wrappers run once for the whole list. Shared helpers carry most of the work:
 * `damage` raises the runtime's skill-damage flag around each hit, `speed` remembers original
 * speeds in a static concurrent map, `summon` links children to their caster, and `shoot` stores
 * the skill damage on the projectile.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Vfx;
import ai.resourcepack.engine.api.VfxInfo;
import ai.resourcepack.engine.api.VfxOptions;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;
import ai.resourcepack.engine.core.version.Vanilla;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiPredicate;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.Trident;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** The mechanics a mob skill line can run.
 *
 * <p>Each mechanic reads its arguments through {@link SkillCastImpl}'s
 * typed lookup, where a key and its aliases are interchangeable:
 * {@code damage=10} and {@code d=10} are the same thing, and a missing key
 * falls back to the default. {@code each(...)} runs a per-target effect and
 * skips targets that are no longer valid (the caster excepted);
 * {@code places(...)} is the same loop for location targets. */
final class Mechanics {

    /** Upper bound for an explosion mechanic's power. */
    static final double MAX_EXPLOSION_POWER = 16;

    /**
     * Only static members, so no instances are made.
     */
    private Mechanics() {}

    /** A mechanic that runs once per target. {@code onEntity} handles entity
     * targets; {@code onPlace} handles location targets, and entity targets
     * at their location when there is no {@code onEntity}. */
    private static SkillRegistry.Mechanic each(SkillRuntime runtime,
                                               BiPredicate<SkillCastImpl, Entity> onEntity,
                                               BiPredicate<SkillCastImpl, Location> onPlace,
                                               boolean self) {
        // The handlers' boolean results are ignored here. They only let a handler stop early with
        // `return false`, and the loop goes on with the next target either way.
        return new SkillRegistry.Mechanic() {
            @Override public void run(SkillContext context, SkillLine line, List<Object> targets) {
                for (Object target : targets) {
                    // The cast is built with the current target, so argument lookups and
                    // placeholders made through it see this target rather than the whole list.
                    SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, target);
                    if (target instanceof Entity entity) {
                        // The caster is kept even when no longer valid, so a skill line can still
                        // act on a caster that has just died or been removed.
                        if (!entity.isValid() && entity != context.caster) continue;
                        // `onEntity` wins when both handlers exist. Only without it does an entity
                        // target fall through to `onPlace` at that entity's location.
                        if (onEntity != null) onEntity.test(cast, entity);
                        else if (onPlace != null) onPlace.test(cast, entity.getLocation());
                    } else if (target instanceof Location) {
                        // The location is cloned because place handlers mutate what they get
                        // (`place.add` for a y offset, `to.add` in teleport), and the shared
                        // target list must not shift between lines.
                        if (onPlace != null) onPlace.test(cast, ((Location) target).clone());
                    }
                }
            }
            // `entities`, `living` and `places` all pass false here. Only direct `each` calls,
            // such as animate and tint, default to the caster.
            @Override public boolean selfByDefault() { return self; }
        };
    }

    /**
     * Entity-only: location targets are silently skipped because there is no place handler.
     */
    private static SkillRegistry.Mechanic entities(SkillRuntime runtime,
                                                   BiPredicate<SkillCastImpl, Entity> onEntity) {
        return each(runtime, onEntity, null, false);
    }

    /**
     * Targets that are not `LivingEntity` make the combined predicate false without calling `act`,
     * so armour stands or items are passed over.
     */
    private static SkillRegistry.Mechanic living(SkillRuntime runtime,
                                                 BiPredicate<SkillCastImpl, LivingEntity> act) {
        return each(runtime, (cast, entity) -> entity instanceof LivingEntity
                        && act.test(cast, (LivingEntity) entity),
                null, false);
    }

    /**
     * Entity targets still reach `onPlace` at their current location through the fallback in
     * `each`.
     */
    private static SkillRegistry.Mechanic places(SkillRuntime runtime,
                                                 BiPredicate<SkillCastImpl, Location> onPlace) {
        return each(runtime, null, onPlace, false);
    }

    /**
     * Each `r.mechanic` call passes the mechanic first and then every name it answers to. The
     * plain damage mechanic above uses amount/a/damage/d scaled by `cast.power()`; with power 1.5
     * and d=10, ten becomes fifteen before `damage` applies its own rules.
     */
    static void install(SkillRuntime runtime) {
        SkillRegistry r = runtime.registry;

        // ---- Damage and health ----
        r.mechanic(living(runtime, (cast, target) ->
                damage(runtime, cast, target, cast.number("amount", 1, "a", "damage", "d") * cast.power())),
                "damage", "d");
        // Scales the caster's own attack_damage attribute by the multiplier.
        r.mechanic(living(runtime, (cast, target) -> {
            // `attribute` yields 0 when the caster has no attack_damage, and `damage` then refuses
            // the non-positive amount. Example: attack damage 6, m=1.5, power 1 gives 9.
            double base = attribute(cast.caster(), "attack_damage");
            return damage(runtime, cast, target,
                    base * cast.number("multiplier", 1, "m") * cast.power());
        }), "basedamage", "bd");
        // `percent` goes through `fraction`, so p=25 and p=0.25 both mean a quarter. Against a
        // 40-health target with power 1, either deals 10.
        r.mechanic(living(runtime, (cast, target) -> damage(runtime, cast, target,
                SkillMath.maxHealth(target) * fraction(cast.number("percent", 0.1, "p", "amount", "a")) * cast.power())),
                "percentdamage", "pdamage");
        // With overheal on, healing past the maximum goes into absorption instead of being lost;
        // see `heal`.
        r.mechanic(living(runtime, (cast, target) ->
                heal(target, cast.number("amount", 1, "a") * cast.power(), cast.bool("overheal", false, "oh"))),
                "heal", "h");
        // Overheal is fixed off here. Example: max health 20, m=0.1 heals 2, and m=10 is read as
        // 10% and also heals 2.
        r.mechanic(living(runtime, (cast, target) -> heal(target,
                SkillMath.maxHealth(target) * fraction(cast.number("multiplier", 0.1, "m", "percent", "p", "amount", "a")) * cast.power(),
                false)),
                "healpercent", "healp");
        r.mechanic(living(runtime, (cast, target) -> {
            // The amount is clamped into [0, max health] and is not scaled by power. An amount of
            // 0 sets health to zero, and 50 on a 20-health mob becomes 20.
            target.setHealth(clamp(cast.number("amount", 1, "a"), 0, SkillMath.maxHealth(target)));
            return true;
        }), "sethealth");
        r.mechanic(living(runtime, (cast, target) -> {
            // Both the version lookup and the entity's attribute may be absent; either case makes
            // the mechanic report false.
            AttributeInstance max = Vanilla.maxHealth().map(target::getAttribute).orElse(null);
            if (max == null) return false;
            // The new maximum stays within 1 to 1024, so amount 2000 becomes 1024 and amount 0
            // becomes 1.
            double amount = clamp(cast.number("amount", 20, "a", "health"), 1, 1024);
            // Only the base value changes; attribute modifiers on the entity still act on top of
            // it.
            max.setBaseValue(amount);
            // By default health is set to the new maximum; otherwise it is
            // only capped to it.
            if (cast.bool("sethealth", true, "set", "sh")) target.setHealth(amount);
            else if (target.getHealth() > amount) target.setHealth(amount);
            return true;
        }), "setmaxhealth", "maxhealth");
        r.mechanic(living(runtime, (cast, target) -> {
            try {
                // Absorption is added to what the target already has, so repeated shields stack.
                target.setAbsorptionAmount(target.getAbsorptionAmount()
                        + cast.number("amount", 4, "a") * cast.power());
            } catch (IllegalArgumentException legacy) {
                // Fall back to the absorption potion, tiered roughly so
                // bigger shields read bigger.
                int level = Math.max(0, (int) Math.ceil(cast.number("amount", 4, "a") / 4) - 1);
                // 20 * 60 ticks is sixty seconds at twenty ticks per second; ambient off,
                // particles on.
                target.addPotionEffect(potion("absorption", 20 * 60, level, false, true));
            }
            return true;
        }), "shield", "absorb");

        // ---- Damage modification of the triggering event ----
        r.mechanic(group((context, line, targets) -> {
            // Runs only while the triggering event can still be changed and is a damage event;
            // anywhere else the line does nothing.
            if (!context.run.eventLive || !(context.run.event instanceof EntityDamageEvent hit)) return;
            // A group mechanic has no single target, so the cast is built with null.
            SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, null);
            // amount and multiplier are aliases for the same value, so a=2 and m=2 are
            // interchangeable.
            double amount = cast.number("amount", 1, "a", "multiplier", "m");
            String action = cast.string("action", "multiply", "type", "t").toLowerCase(Locale.ROOT);
            double damage = hit.getDamage();
            // With damage 8 and amount 3: add gives 11, set gives 3, and any other action,
            // misspelt ones included, multiplies to 24.
            switch (action) {
                case "add" -> damage += amount;
                case "set" -> damage = amount;
                default -> damage *= amount;
            }
            // The result is floored at 0, so add with amount -20 on a 5-damage hit leaves 0 rather
            // than a negative value. All three names run this same body; which side of the hit it
            // changes depends only on the event that triggered the skill.
            hit.setDamage(Math.max(0, damage));
        }, true), "modifydamage", "modifyincomingdamage", "modifyoutgoingdamage");

        // ---- Status effects ----
        r.mechanic(living(runtime, (cast, target) -> {
            // The name goes through `effect`, which lowercases it, strips a minecraft: prefix and
            // maps legacy spellings before asking the server.
            Optional<PotionEffectType> type = effect(cast.string("type", "", "t", "potion", "p"));
            if (type.isEmpty()) {
                // The warning key includes the name, so each unknown potion is reported once and
                // not on every cast.
                runtime.warnOnce("potion:" + cast.string("type", "", "t"),
                        "No potion effect " + cast.string("type", "", "t") + " (a mob skill's potion{type=...}).");
                return false;
            }
            // Duration is in ticks; the default 100 is five seconds.
            int duration = cast.integer("duration", 100, "d");
            // Skill levels are 1-based; Bukkit's are 0-based.
            int level = Math.max(0, cast.integer("level", 1, "lvl", "l") - 1);
            // The result of `addPotionEffect` is returned, so the mechanic reports whatever Bukkit
            // says about applying it.
            return target.addPotionEffect(new PotionEffect(type.get(), duration, level, false,
                    cast.bool("hasparticles", true, "particles", "p"),
                    cast.bool("hasicon", true, "icon", "i")));
        }), "potion", "effect:potion", "e:potion");
        r.mechanic(living(runtime, (cast, target) -> {
            String which = cast.string("type", "", "t", "potion", "p");
            if (which.isEmpty()) {
                // The active effects are copied first so the loop does not walk a collection that
                // each removal changes.
                for (PotionEffect active : List.copyOf(target.getActivePotionEffects())) {
                    target.removePotionEffect(active.getType());
                }
                return true;
            }
            // An unknown name removes nothing but still reports success.
            effect(which).ifPresent(target::removePotionEffect);
            return true;
        }), "potionclear", "removepotion", "clearpotions", "cleareffects");
        r.mechanic(entities(runtime, (cast, target) -> {
            // Fire is never shortened: a target burning for 100 ticks hit with ticks=60 keeps 100.
            target.setFireTicks(Math.max(target.getFireTicks(), cast.integer("ticks", 60, "t", "duration", "d")));
            return true;
        }), "ignite", "burn");
        r.mechanic(entities(runtime, (cast, target) -> { target.setFireTicks(0); return true; }),
                "extinguish");
        r.mechanic(entities(runtime, (cast, target) -> {
            // Same never-shorten rule as ignite, with a default of 140 ticks.
            target.setFreezeTicks(Math.max(target.getFreezeTicks(), cast.integer("ticks", 140, "t", "duration", "d")));
            return true;
        }), "freeze");
        // Glows for the given ticks; a duration of 0 or less leaves it on.
        r.mechanic(entities(runtime, (cast, target) -> {
            target.setGlowing(true);
            // The second callback given to `Tasks.onLater` is empty, so when that path is taken
            // the glow simply stays.
            int duration = cast.integer("duration", 100, "d");
            if (duration > 0) {
                Tasks.onLater(runtime.plugin, target,
                        () -> target.setGlowing(false), () -> {}, duration);
            }
            return true;
        }), "glow");
        // multiplier/m is read first and falls back to speed/s, then to 1.5; s=2 with no m gives a
        // doubling for 100 ticks.
        r.mechanic(living(runtime, (cast, target) -> speed(runtime, target,
                cast.number("multiplier", cast.number("speed", 1.5, "s"), "m"),
                cast.integer("duration", 100, "d"))),
                "speed", "setspeed", "modifyspeed");
        r.mechanic(living(runtime, (cast, target) -> {
            // Only players have hunger; other living targets are left alone but still count as a
            // success.
            if (target instanceof Player hungry) {
                // Food is capped at 20, so 18 plus 5 gives 20.
                hungry.setFoodLevel(Math.min(20, hungry.getFoodLevel() + cast.integer("amount", 1, "a")));
                // Saturation is capped at the new food level. With food 20, saturation 3 and s=30,
                // the result is min(20, 33) = 20.
                hungry.setSaturation(Math.min(hungry.getFoodLevel(),
                        hungry.getSaturation() + (float) cast.number("saturation", 0, "s")));
            }
            return true;
        }), "feed");

        // ---- Movement ----
        r.mechanic(each(runtime, null, (cast, place) -> {
            // Leap moves the caster, not the target; entity targets only give the place to leap
            // toward.
            LivingEntity self = cast.caster();
            double noise = cast.number("noise", 0, "n");
            // With noise above 0 the aim point goes through `SkillMath.scatter` with noise as its
            // outer distance, so leaps land less predictably.
            Location to = noise > 0
                    ? SkillMath.scatter(place, 0, noise, ThreadLocalRandom.current())
                    : place;
            // Velocity is divided by 50, so the default 100 hands 2 to `SkillMath.leap`.
            self.setVelocity(SkillMath.leap(self.getLocation(), to, cast.number("velocity", 100, "v") / 50));
            return true;
        }, false), "leap");
        r.mechanic(each(runtime, null, (cast, place) -> {
            LivingEntity self = cast.caster();
            // Only the horizontal direction is kept; the vertical push comes from velocityy below.
            Vector flat = place.toVector().subtract(self.getLocation().toVector()).setY(0);
            // A zero vector cannot be normalised (it would give NaN). A target straight above or
            // below leaves a zero flat vector, and the caster then just hops by velocityy.
            if (flat.lengthSquared() > 1e-6) flat.normalize();
            flat.multiply(cast.number("velocity", 1, "v"));
            // Y is replaced, not added, so lunge height does not depend on the distance to the
            // target.
            flat.setY(cast.number("velocityy", 0.4, "vy", "yvelocity", "yv"));
            self.setVelocity(flat);
            return true;
        }, false), "lunge");
        r.mechanic(each(runtime, null, (cast, place) -> {
            LivingEntity self = cast.caster();
            // The same construction as lunge but pointing from the place to the caster, with a
            // lower default lift of 0.3.
            Vector away = self.getLocation().toVector().subtract(place.toVector()).setY(0);
            if (away.lengthSquared() > 1e-6) away.normalize();
            away.multiply(cast.number("velocity", 1, "v"));
            away.setY(cast.number("velocityy", 0.3, "vy", "yvelocity", "yv"));
            self.setVelocity(away);
            return true;
        }, false), "disengage");
        r.mechanic(entities(runtime, (cast, target) -> {
            // The caster cannot throw itself; returning false just skips that target.
            if (target == cast.caster()) return false;
            // The origin is the place the skill was handed (a shot's point, a shape's point).
            List<Object> handed = cast.context.inherited;
            // fromorigin is honoured only when the inherited list starts with a Location;
            // otherwise the push is measured from the caster.
            Location from = cast.bool("fromorigin", false, "fo") && handed != null && !handed.isEmpty()
                    && handed.get(0) instanceof Location origin ? origin.clone() : cast.context.casterLocation();
            Vector away = target.getLocation().toVector().subtract(from.toVector()).setY(0);
            if (away.lengthSquared() > 1e-6) away.normalize();
            // Both speeds are divided by 10, so the defaults give 0.1 horizontal and 0.1 vertical.
            away.multiply(cast.number("velocity", 1, "v") / 10);
            away.setY(cast.number("velocityy", 1, "vy", "yv", "yvelocity") / 10);
            target.setVelocity(away);
            return true;
        }), "throw");
        r.mechanic(entities(runtime, (cast, target) -> {
            // The vector points from the target to the caster.
            Vector to = cast.context.casterLocation().toVector().subtract(target.getLocation().toVector());
            double distance = to.length();
            // A target standing on the caster has no direction to be pulled in, so it is skipped.
            if (distance < 1e-3) return false;
            // Speed grows with distance up to a cap. At distance 8: min(3, 2) * 1 / 10 * 2 = 0.4.
            // At distance 20: min(3, 5) gives 0.6.
            to.normalize().multiply(Math.min(3, distance / 4) * cast.number("velocity", 1, "v") / 10 * 2);
            // The vertical part is at least 0.3, so pulled targets lift off the ground instead of
            // dragging.
            to.setY(Math.max(to.getY(), 0.3));
            target.setVelocity(to);
            return true;
        }), "pull");
        r.mechanic(entities(runtime, (cast, target) -> {
            Location to = cast.context.casterLocation();
            // `casterLocation()` supplies the spot, and the target keeps its own facing.
            to.setYaw(target.getLocation().getYaw());
            to.setPitch(target.getLocation().getPitch());
            return Regions.move(target, to);
        }), "forcepull");
        r.mechanic(entities(runtime, (cast, target) -> {
            // Unknown modes fall to set, so mode=foo behaves like mode=set.
            String mode = cast.string("mode", "set", "m").toLowerCase(Locale.ROOT);
            Vector given = new Vector(cast.number("x", 0), cast.number("y", 0), cast.number("z", 0));
            Vector now = target.getVelocity();
            switch (mode) {
                case "add" -> target.setVelocity(now.add(given));
                // Multiply works component by component: x=1,y=0,z=1 keeps horizontal motion and
                // cancels vertical motion.
                case "multiply" -> target.setVelocity(now.multiply(given));
                case "remove" -> target.setVelocity(new Vector());
                default -> target.setVelocity(given);
            }
            return true;
        }), "velocity");
        r.mechanic(entities(runtime, (cast, target) -> {
            Vector now = target.getVelocity();
            // Only the vertical part is replaced; horizontal motion is kept.
            target.setVelocity(now.setY(cast.number("velocity", 1, "v")));
            return true;
        }), "jump");
        r.mechanic(each(runtime, null, (cast, place) -> {
            // Teleport moves the caster to each place in turn, so with several targets it ends at
            // the last one.
            double h = cast.number("spreadh", 0, "sh");
            double v = cast.number("spreadv", 0, "sv");
            Location to = h > 0
                    ? SkillMath.scatter(place, 0, h, ThreadLocalRandom.current()) : place;
            // Vertical spread only raises: sv=2 adds a random 0 to under 2 blocks.
            if (v > 0) to.add(0, ThreadLocalRandom.current().nextDouble() * v, 0);
            Location from = cast.caster().getLocation();
            // The caster keeps its own facing rather than taking the place's.
            to.setYaw(from.getYaw());
            to.setPitch(from.getPitch());
            return Regions.move(cast.caster(), to);
        }, false), "teleport", "tp");
        r.mechanic(entities(runtime, (cast, target) -> {
            // The text is x,y,z with an optional world name; see `coordinates`.
            Optional<Location> to = coordinates(cast.string("location", "", "l", "loc", "coordinates", "c"),
                    target.getWorld());
            if (to.isEmpty()) return false;
            // Only yaw is copied; pitch stays as the parsed location's 0.
            to.get().setYaw(target.getLocation().getYaw());
            return Regions.move(target, to.get());
        }), "teleportto", "tpto", "tpt");

        // ---- Spawning and death ----
        r.mechanic(places(runtime, (cast, place) -> summon(runtime, cast, place)),
                "summon", "spawn", "summonmob");
        r.mechanic(group((context, line, targets) -> {
            // Players are exempt. For other casters, health 0 kills them.
            if (!(context.caster instanceof Player)) context.caster.setHealth(0);
        }, true), "suicide");
        r.mechanic(entities(runtime, (cast, target) -> {
            if (target instanceof Player) return false; // players are never removed
            // Removal goes through `Regions.remove` with the plugin.
            Regions.remove(runtime.plugin, target);
            return true;
        }), "remove");

        // ---- Projectiles ----
        r.mechanic(places(runtime, (cast, place) -> shoot(runtime, cast, place,
                cast.string("type", "arrow", "t", "projectile", "p"))),
                "shoot", "shootprojectile");
        r.mechanic(places(runtime, (cast, place) -> shoot(runtime, cast, place, "fireball")),
                "shootfireball", "fireball");
        r.mechanic(places(runtime, (cast, place) -> shoot(runtime, cast, place, "wither_skull")),
                "shootskull", "skull");
        r.mechanic(places(runtime, (cast, place) -> {
            // Clamped to 1 to 30 arrows: amount=50 fires 30 and amount=0 fires 1.
            int amount = Math.max(1, Math.min(30, cast.integer("amount", 10, "a")));
            for (int i = 0; i < amount; i++) {
                double spread = cast.number("spread", 20, "s");
                // The jitter is (random - 0.5) * spread / 10, so the default spread 20 moves the
                // aim up to ±1 block horizontally and ±0.5 vertically.
                Location jitter = place.clone().add(
                        (ThreadLocalRandom.current().nextDouble() - 0.5) * spread / 10,
                        (ThreadLocalRandom.current().nextDouble() - 0.5) * spread / 20,
                        (ThreadLocalRandom.current().nextDouble() - 0.5) * spread / 10);
                shoot(runtime, cast, jitter, "arrow");
            }
            return true;
        }), "arrowvolley", "volley");

        // ---- Explosions and lightning ----
        r.mechanic(places(runtime, (cast, place) -> {
            World world = place.getWorld();
            if (world == null) return false;
            // power/p is read first, falling back to yield/y and then 2, and is clamped to 0 to
            // MAX_EXPLOSION_POWER, so power=40 becomes 16.
            float power = (float) Math.max(0, Math.min(MAX_EXPLOSION_POWER,
                    cast.number("power", cast.number("yield", 2, "y"), "p")));
            boolean fire = cast.bool("fire", false, "f", "setfire");
            boolean breaks = cast.bool("breakblocks", false, "bb", "blockdamage", "bd");
            // The caster is passed as the source of the explosion, and Bukkit's boolean result is
            // what the mechanic returns.
            return world.createExplosion(place, power, fire, breaks, cast.caster());
        }), "explosion", "explode");
        r.mechanic(places(runtime, (cast, place) -> {
            // Particle and sound only: nothing is damaged or broken.
            Effects.particle(runtime, place, "explosion", 1, 0, 0, 0, 0, null, 1f, null);
            Effects.sound(runtime, place, "entity.generic.explode", 2f, 1f);
            return true;
        }), "fakeexplosion", "effect:explosion", "e:explosion");
        r.mechanic(places(runtime, (cast, place) -> {
            World world = place.getWorld();
            if (world == null) return false;
            // With a damage value the strike is only visual, and the damage
            // goes to the targeted entity through the skill damage path.
            if (cast.raw("damage", "d") != null) {
                world.strikeLightningEffect(place);
                double damage = cast.number("damage", 0, "d") * cast.power();
                // `hit` is whatever `cast.entity()` gives for this cast; it is damaged only if it
                // is living and is not the caster.
                Entity hit = cast.entity();
                if (hit instanceof LivingEntity living && hit != cast.caster() && damage > 0) {
                    damage(runtime, cast, living, damage);
                }
                return true;
            }
            // A real strike, with the game's own lightning damage and fire.
            world.strikeLightning(place);
            return true;
        }), "lightning");
        r.mechanic(places(runtime, (cast, place) -> {
            if (place.getWorld() == null) return false;
            place.getWorld().strikeLightningEffect(place);
            return true;
        }), "fakelightning", "effect:lightning", "e:lightning");

        // ---- Particles, sounds, VFX and items ----
        r.mechanic(places(runtime, (cast, place) -> {
            // `place` is the clone made in `each`, so adding the y offset in place is harmless.
            // hspread is read twice, once for x and once for z, giving a round horizontal spread.
            Effects.particle(runtime, place.add(0, cast.number("yoffset", 0, "y"), 0),
                    cast.string("particle", "reddust", "p"),
                    cast.integer("amount", 10, "a"),
                    cast.number("hspread", 0, "hs", "xspread"),
                    cast.number("vspread", 0, "vs", "yspread"),
                    cast.number("hspread", 0, "hs", "zspread"),
                    cast.number("speed", 0, "s"),
                    cast.raw("color", "c"),
                    (float) cast.number("size", 1),
                    cast.raw("material", "m", "block", "b"));
            return true;
        }), "particles", "particle", "effect:particles", "e:particles", "effect:particle", "e:p");
        r.mechanic(places(runtime, (cast, place) -> {
            double radius = cast.number("radius", 2, "r");
            // Ring points are clamped to 1 to 200.
            int points = Math.max(1, Math.min(200, cast.integer("points", 16, "p")));
            for (Location spot : SkillMath.ring(
                    place.add(0, cast.number("yoffset", 0, "y"), 0), radius, points)) {
                Effects.particle(runtime, spot,
                        cast.string("particle", "reddust", "particletype"),
                        cast.integer("amount", 1, "a"),
                        0, 0, 0,
                        cast.number("speed", 0, "s"),
                        cast.raw("color", "c"),
                        (float) cast.number("size", 1),
                        null);
            }
            return true;
        }), "particlering", "effect:particlering", "e:pr");
        r.mechanic(places(runtime, (cast, place) -> {
            double radius = cast.number("radius", 2, "r");
            // The point count is read from amount or points and clamped to 1 to 300; each point
            // shows one particle.
            int points = Math.max(1, Math.min(300, cast.integer("amount", 40, "a", "points")));
            for (Location spot : SkillMath.sphere(
                    place.add(0, cast.number("yoffset", 0, "y"), 0), radius, points)) {
                Effects.particle(runtime, spot, cast.string("particle", "reddust", "p"), 1,
                        0, 0, 0, cast.number("speed", 0, "s"),
                        cast.raw("color", "c"), (float) cast.number("size", 1), null);
            }
            return true;
        }), "particlesphere", "effect:particlesphere", "e:ps");
        r.mechanic(places(runtime, (cast, place) -> {
            // The line runs from the caster plus fromy (default 1) to the place plus toy (default
            // 1).
            Location from = cast.context.casterLocation().add(
                    0, cast.number("fromy", 1, "yoffset", "y"), 0);
            Location to = place.clone().add(0, cast.number("toy", 1), 0);
            Vector step = to.toVector().subtract(from.toVector());
            double length = step.length();
            // The gap is at least 0.1 blocks, so db=0 cannot produce an endless loop.
            double gap = Math.max(0.1, cast.number("distancebetween", 0.3, "db"));
            // Example: length 3 with gap 0.3 gives 10 steps and 11 particles because the loop
            // includes both ends. Length 30 with gap 0.1 would give 300 and is capped at 200.
            int count = (int) Math.min(200, length / gap);
            // A line shorter than one gap draws nothing and reports false.
            if (count <= 0) return false;
            // The step becomes one segment's length, so `at` reaches the end after count steps.
            step.multiply(1.0 / count);
            Location at = from.clone();
            for (int i = 0; i <= count; i++) {
                Effects.particle(runtime, at, cast.string("particle", "reddust", "p"), 1,
                        0, 0, 0, 0, cast.raw("color", "c"), (float) cast.number("size", 1), null);
                at.add(step);
            }
            return true;
        }), "particleline", "effect:particleline", "e:pl");
        r.mechanic(places(runtime, (cast, place) -> Effects.sound(runtime, place,
                cast.string("sound", "entity.generic.explode", "s"),
                (float) cast.number("volume", 1, "v"),
                (float) cast.number("pitch", 1, "p"))),
                "sound", "effect:sound", "e:sound", "s");
        r.mechanic(places(runtime, (cast, place) -> vfx(runtime, cast, place)),
                "vfx", "effect:vfx", "playvfx");
        // The stack is resolved before the world check; the amount is at least 1.
        r.mechanic(places(runtime, (cast, place) -> {
            World world = place.getWorld();
            ItemStack stack = Effects.stack(runtime,
                    cast.string("item", "", "i", "type", "t"),
                    Math.max(1, cast.integer("amount", 1, "a")));
            if (world == null || stack == null) return false;
            world.dropItemNaturally(place, stack);
            return true;
        }), "dropitem", "drop");

        // ---- Messaging ----
        r.mechanic(entities(runtime, (cast, target) -> {
            // Non-player targets are ignored but still count as a success.
            if (target instanceof Player who) who.sendMessage(colour(cast.string("message", "", "m", "msg")));
            return true;
        }), "message", "msg", "m");
        r.mechanic(entities(runtime, (cast, target) -> {
            if (target instanceof Player who) {
                // The coloured legacy text is converted to components because the action bar call
                // takes components.
                who.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(
                                colour(cast.string("message", "", "m", "msg"))));
            }
            return true;
        }), "actionmessage", "actionbar", "actionbarmessage", "am");
        r.mechanic(entities(runtime, (cast, target) -> {
            if (target instanceof Player who) {
                // Title times are in ticks: 10 in, 40 shown, 10 out by default.
                who.sendTitle(colour(cast.string("title", "", "t")),
                        colour(cast.string("subtitle", "", "st")),
                        cast.integer("fadein", 10, "fi"),
                        cast.integer("stay", 40, "d", "duration"),
                        cast.integer("fadeout", 10, "fo"));
            }
            return true;
        }), "sendtitle", "title");
        // Speak runs once per line, not per target, and reaches every player in the caster's world
        // within the radius.
        r.mechanic(group((context, line, targets) -> {
            SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, null);
            double radius = cast.number("radius", 16, "r");
            String said = colour(cast.string("message", "", "m"));
            Location at = context.casterLocation();
            if (at.getWorld() == null) return;
            for (Player player : at.getWorld().getPlayers()) {
                // Squared distances are compared to avoid a square root: radius 16 means
                // distanceSquared ≤ 256.
                if (player.getLocation().distanceSquared(at) <= radius * radius) {
                    player.sendMessage(SkillText.name(context.caster) + ChatColor.RESET + ": " + said);
                }
            }
        }, true), "speak");

        // ---- Running things: commands, skills, targeting ----
        r.mechanic(each(runtime, (cast, target) -> {
            // A leading slash is dropped, so /say hi and say hi run the same command.
            String command = cast.string("command", "", "c", "cmd");
            if (command.startsWith("/")) command = command.substring(1);
            if (command.isBlank()) return false;
            // astarget runs the command as a player target with that player's own permissions; any
            // other target falls to the console.
            if (cast.bool("astarget", false, "at") && target instanceof Player who) {
                return who.performCommand(command);
            }
            // asop never raises permissions; it only warns once and falls through to the console
            // run below.
            if (cast.bool("asop", false, "op")) {
                runtime.warnOnce("asop", "A mob skill asked for command{asop=true}. RP Engine never "
                        + "makes a player an operator, even for a moment; the command runs as the console instead.");
            }
            return Regions.console(runtime.plugin, command);
        }, (cast, place) -> {
            String command = cast.string("command", "", "c", "cmd");
            if (command.startsWith("/")) command = command.substring(1);
            // Location targets always run from the console.
            return !command.isBlank() && Regions.console(runtime.plugin, command);
        }, false), "command", "cmd", "consolecommand");
        r.mechanic(group((context, line, targets) -> {
            SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, null);
            String name = cast.raw("skill", "s", "meta", "m", "metaskill", "");
            // A nested skill with no targeter of its own and no inherited
            // targets targets the trigger, or else the caster.
            List<Object> aimed = line.targeter == null && context.inherited == null
                    ? defaultTargets(context) : targets;
            // A value in square brackets is an inline skill, whose lines run in place and fill
            // their own placeholders; anything else names a metaskill.
            if (name != null && name.trim().startsWith("[")) {
                // An inline skill runs in a child context aimed at the chosen targets from its
                // first line, labelled after the casting mob.
                runtime.execute(context.child(aimed), runtime.inline(name, context.mob + " skill"), 0);
            } else runtime.cast(context, cast.string("skill", "", "s", "meta", "m", "metaskill", ""), aimed);
        }, false), "skill", "metaskill", "meta", "castskill");
        r.mechanic(group((context, line, targets) -> {
            SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, null);
            String list = cast.string("skills", "", "s", "skill");
            // The list is split on commas, and blank entries are dropped: "a, ,b" offers a and b,
            // each picked half the time. An empty list casts nothing.
            String[] names = list.split(",");
            List<String> options = new ArrayList<>();
            for (String name : names) if (!name.isBlank()) options.add(name.trim());
            if (!options.isEmpty()) {
                runtime.cast(context, options.get(ThreadLocalRandom.current().nextInt(options.size())),
                        line.targeter == null && context.inherited == null
                                ? defaultTargets(context) : targets);
            }
        }, false), "randomskill", "randomskills");

        // ---- Mob control ----
        r.mechanic(group((context, line, targets) -> {
            // Cancels only while the event is still live, and only events that can be cancelled.
            if (context.run.eventLive && context.run.event instanceof Cancellable cancellable) {
                cancellable.setCancelled(true);
            }
        }, true), "cancelevent", "cancel");
        r.mechanic(group((context, line, targets) -> {
            SkillCastImpl cast = new SkillCastImpl(runtime, context, line.args, null);
            String stance = cast.string("stance", "", "s");
            // The stance is written to the mob's shared state; a blank value clears it to null.
            context.state.stance = stance.isBlank() ? null : stance.trim();
        }, true), "setstance", "stance");
        r.mechanic(each(runtime, (cast, target) -> {
            // Only a Mob caster can hold a target. With several valid targets each call replaces
            // the last, so the final one in the list wins.
            if (!(cast.caster() instanceof Mob mob) || !(target instanceof LivingEntity to)
                    || target == cast.caster()) return false;
            mob.setTarget(to);
            return true;
        }, null, false), "settarget", "target");
        r.mechanic(group((context, line, targets) -> {
            if (context.caster instanceof Mob mob) mob.setTarget(null);
        }, true), "cleartarget", "untarget");
        r.mechanic(living(runtime, (cast, target) -> {
            if (target instanceof Player) return false; // not for players
            // The ai flag defaults to false, so a bare setai turns AI off and ai=true turns it
            // back on.
            target.setAI(cast.bool("ai", false, "enabled", "e"));
            return true;
        }), "setai");
        r.mechanic(living(runtime, (cast, target) -> Auras.start(runtime, cast, target)),
                "aura", "buff", "debuff");

        // ---- Model bridge ----
        // Plays the mob state when the target's model declares it, and
        // otherwise the named animation; the duration is given in ticks.
        r.mechanic(each(runtime, (cast, target) -> {
            String name = cast.string("animation", "", "a", "anim", "state", "s", "");
            if (name.isBlank()) return false;
            // A name that parses as a MobState is played as a state only when the target's model
            // info lists an animation for it; otherwise it falls through as a plain animation
            // name.
            Optional<MobState> state = MobState.parse(name);
            if (state.isPresent() && runtime.host.mobs()
                    .info(runtime.host.mobs().idOf(target).orElse(null))
                    .map(info -> info.animations().containsKey(state.get()))
                    .orElse(false)) {
                return runtime.host.mobs().play(target, state.get());
            }
            // Duration is given in ticks and passed on in seconds: 40 ticks becomes 2.0, and the
            // default 0 passes 0.
            return runtime.host.mobs().play(target, name,
                    cast.number("duration", 0, "d") / 20);
        }, null, true), "animate", "animation", "playanimation", "state", "anim");

        // Tints the target for the given ticks, at least one.
        r.mechanic(each(runtime, (cast, target) -> {
            // Missing or unreadable colours become red; the duration is at least 1 tick.
            int rgb = Effects.rgb(cast.string("color", "#FF0000", "c", "colour")).orElse(0xFF0000);
            return runtime.host.tint(target, rgb, Math.max(1, cast.integer("duration", 20, "d")));
        }, null, true), "tint");
    }

    /** A mechanic that runs once for the whole target list; {@code self}
     * tells whether it targets the caster by default. */
    private static SkillRegistry.Mechanic group(SkillRegistry.Mechanic body, boolean self) {
        // The body gets the whole target list unchanged and runs once per line.
        return new SkillRegistry.Mechanic() {
            @Override public void run(SkillContext context, SkillLine line, List<Object> targets) {
                body.run(context, line, targets);
            }
            @Override public boolean selfByDefault() { return self; }
        };
    }

    private static List<Object> defaultTargets(SkillContext context) {
        // A single-element list: the trigger when there is one, otherwise the caster.
        return List.of(context.trigger != null ? context.trigger : context.caster);
    }

    /** Damage dealt by a skill: skips creative and spectator players, clears
     * invulnerability frames unless told not to, and sets the runtime's
     * skill damage flag while it lands. */
    static boolean damage(SkillRuntime runtime, SkillCastImpl cast, LivingEntity target, double amount) {
        // Non-positive amounts and dead targets report false and touch nothing.
        if (amount <= 0 || target.isDead()) return false;
        if (target instanceof Player who) {
            GameMode mode = who.getGameMode();
            // Creative and spectator players take no skill damage.
            if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return false;
        }
        // The previous flag value is saved and restored in finally, so a hit that sets off another
        // skill's damage leaves the outer state as it was.
        boolean[] dealing = runtime.skillDamage.get();
        boolean was = dealing[0];
        dealing[0] = true;
        try {
            if (cast.bool("ignorearmor", false, "ia", "ignorearmour", "ignoreall")) {
                // Non-lethal hits set health directly; a lethal one still goes
                // through damage() so the death is a real one.
                double left = target.getHealth() - amount;
                if (left > 0) {
                    target.setHealth(left);
                    target.damage(0, cast.caster());
                } else {
                    target.damage(target.getHealth() + target.getAbsorptionAmount() + 1000,
                            cast.caster());
                }
            } else {
                // On by default: invulnerability ticks are cleared so rapid skill hits all land.
                if (cast.bool("ignoreinvulnerability", true, "ii")) {
                    target.setNoDamageTicks(0);
                }
                target.damage(amount, cast.caster());
            }
            return true;
        } finally {
            dealing[0] = was;
        }
    }

    private static boolean heal(LivingEntity target, double amount, boolean overheal) {
        if (amount <= 0 || target.isDead()) return false;
        // Example: health 18, max 20, amount 5. With overheal, absorption gains 3 and health
        // becomes 20; without it, health is simply capped at 20.
        double max = SkillMath.maxHealth(target);
        double to = target.getHealth() + amount;
        if (to > max && overheal) {
            try {
                target.setAbsorptionAmount(target.getAbsorptionAmount() + (to - max));
            } catch (IllegalArgumentException legacy) {
                // Absorption refused: overheal degrades to a cap.
            }
        }
        // Health never goes past the maximum, even when the absorption call is refused.
        target.setHealth(Math.min(max, to));
        return true;
    }

    /** Values above 1 are read as percentages. */
    private static double fraction(double value) {
        // 25 becomes 0.25, 0.5 stays 0.5, and 1 means the whole value; 1.5 is read as 1.5%
        // (0.015).
        return value > 1.0 ? value / 100.0 : value;
    }

    private static double clamp(double value, double low, double high) {
        // The lower bound wins if low is above high.
        return Math.max(low, Math.min(high, value));
    }

    /** The entity's own attribute value, or 0 when the attribute is unknown
     * or missing. */
    private static double attribute(LivingEntity body, String name) {
        Optional<Attribute> attribute = Vanilla.attribute(name);
        AttributeInstance instance = attribute.map(body::getAttribute).orElse(null);
        return instance == null ? 0 : instance.getValue();
    }

    /** Legacy potion spellings mapped onto the modern keys. */
    private static final Map<String, String> LEGACY_POTIONS = Map.ofEntries(
            Map.entry("slow", "slowness"), Map.entry("fast_digging", "haste"),
            Map.entry("slow_digging", "mining_fatigue"), Map.entry("increase_damage", "strength"),
            Map.entry("heal", "instant_health"), Map.entry("harm", "instant_damage"),
            Map.entry("jump", "jump_boost"), Map.entry("confusion", "nausea"),
            Map.entry("damage_resistance", "resistance"));

    /** Resolves an author-typed potion name to the server's effect type,
     * accepting legacy spellings as well. */
    static Optional<PotionEffectType> effect(String name) {
        if (name == null || name.isBlank()) return Optional.empty();
        // Example: "Minecraft:Slow" becomes "slow", which maps to slowness; "fire resistance"
        // becomes "fire_resistance".
        String key = name.trim().toLowerCase(Locale.ROOT)
                .replace("minecraft:", "").replace(' ', '_');
        // The legacy mapping is tried first, so "jump" is looked up as jump_boost before the older
        // spelling below.
        Optional<PotionEffectType> direct = Vanilla.effect(LEGACY_POTIONS.getOrDefault(key, key));
        if (direct.isPresent()) return direct;
        // Servers that still name jump boost "jump".
        if (key.equals("jump_boost")) return Vanilla.effect("jump");
        // As a last try the normalised name is looked up as typed.
        return Vanilla.effect(key);
    }

    private static PotionEffect potion(String name, int duration, int level,
                                       boolean ambient, boolean particles) {
        // Throws when the name does not resolve.
        return new PotionEffect(effect(name).orElseThrow(), duration, level, ambient, particles);
    }

    /** Each target's original movement speed, remembered once so repeated
     * casts scale from it rather than from an already changed value. */
    private static final Map<UUID, Double> BASE_SPEED = new ConcurrentHashMap<>();

    private static boolean speed(SkillRuntime runtime, LivingEntity target,
                                 double multiplier, int ticks) {
        AttributeInstance speed = Vanilla.attribute("movement_speed")
                .map(target::getAttribute).orElse(null);
        // Non-positive multipliers are rejected rather than freezing the target.
        if (speed == null || multiplier <= 0) return false;
        // The base is captured only on the first cast. With base 0.25, m=1.5 gives 0.375; a second
        // cast with m=2 while the first is active gives 0.5, not 0.75.
        double base = BASE_SPEED.computeIfAbsent(target.getUniqueId(),
                id -> speed.getBaseValue());
        speed.setBaseValue(base * multiplier);
        // With no duration the change stays and the remembered base is kept, so later casts still
        // scale from the original.
        if (ticks > 0) {
            Tasks.onLater(runtime.plugin, target, () -> {
                // The remembered base is restored once, then forgotten; the second callback just
                // forgets it without touching the attribute.
                Double original = BASE_SPEED.remove(target.getUniqueId());
                if (original != null) speed.setBaseValue(original);
            }, () -> BASE_SPEED.remove(target.getUniqueId()), ticks);
        }
        return true;
    }

    private static Optional<Location> coordinates(String text, World world) {
        // Example: "10,64,-5,world_nether" uses that world when it is loaded and the target's
        // world otherwise. Fewer than three parts or a non-number gives empty, and parts after the
        // fourth are ignored.
        String[] parts = text.split(",");
        if (parts.length < 3) return Optional.empty();
        try {
            World in = parts.length > 3 && Bukkit.getWorld(parts[3].trim()) != null
                    ? Bukkit.getWorld(parts[3].trim()) : world;
            return Optional.of(new Location(in,
                    Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim())));
        } catch (NumberFormatException bad) {
            return Optional.empty();
        }
    }

    /** Applies the installed text effects, then translates {@code &} colour
     * codes. */
    static String colour(String text) {
        // Text effects run before the & codes are translated, so they see the raw & codes.
        return ChatColor.translateAlternateColorCodes('&', TextEffectCatalogue.formatInstalled(text));
    }

    // ----- summon / shoot / vfx -----

    private static boolean summon(SkillRuntime runtime, SkillCastImpl cast, Location place) {
        String type = cast.string("type", "", "t", "mob", "m");
        if (type.isBlank() || place.getWorld() == null) return false;
        // Clamped to 1 to 32 summons per place.
        int amount = Math.max(1, Math.min(32, cast.integer("amount", 1, "a")));
        // radius/r/spread is read first, falling back to noise/n and then 0, which spawns
        // everything on the place itself.
        double radius = cast.number("radius", cast.number("noise", 0, "n"), "r", "spread");

        // A custom mob first, looked up in the casting mob's namespace before
        // any other; otherwise a vanilla entity type.
        Optional<ContentId> mob = customMob(runtime, type, cast.context.mob);
        EntityType vanilla = null;
        if (mob.isEmpty()) {
            try {
                // "minecraft:zombie" becomes "ZOMBIE" after the prefix is stripped; an unknown
                // name throws and is warned once per name.
                vanilla = EntityType.valueOf(type.trim().toUpperCase(Locale.ROOT)
                        .replace("MINECRAFT:", ""));
            } catch (IllegalArgumentException nothing) {
                runtime.warnOnce("summon:" + type,
                        "summon{type=" + type + "} is no custom mob and no vanilla mob.");
                return false;
            }
        }
        for (int i = 0; i < amount; i++) {
            // Capacity is checked before each spawn, so a volley can stop partway through.
            if (!runtime.roomToSummon(place.getWorld())) {
                // One warning per world, and the rest of the volley stops.
                runtime.warnOnce("summon-cap:" + place.getWorld().getName(),
                        "Skills have 100 summoned entities "
                                + "alive in " + place.getWorld().getName() + "; summon does "
                                + "nothing there until some are gone.");
                break;
            }
            Location at = radius > 0
                    ? SkillMath.scatter(place, 0, radius, ThreadLocalRandom.current()) : place.clone();
            // Y is reset from the place plus yoffset, so any height the scatter picked is dropped.
            at.setY(place.getY() + cast.number("yoffset", 0, "y"));
            // Custom mobs spawn through the host at a level of at least 0; vanilla types spawn
            // through the world.
            Entity spawned = mob.isPresent()
                    ? runtime.host.spawn(at, mob.get(),
                            Math.max(0, cast.integer("level", 0, "l", "lvl"))).orElse(null)
                    : place.getWorld().spawnEntity(at, vanilla);
            if (spawned != null) {
                runtime.summoned(spawned);
                // Links the summon to its caster.
                spawned.getPersistentDataContainer().set(runtime.parentKey,
                        PersistentDataType.STRING,
                        cast.caster().getUniqueId().toString());
                // Children are tracked in the caster's shared state. Past 256 entries the oldest
                // is dropped, so the list stays at 256.
                cast.context.state.children.add(spawned.getUniqueId());
                // Keep the list of children bounded, dropping the oldest.
                if (cast.context.state.children.size() > 256) {
                    cast.context.state.children.remove(0);
                }
                // A new Mob joins the fight at once by taking its parent's current target.
                if (spawned instanceof Mob add && cast.caster() instanceof Mob parent
                        && parent.getTarget() != null) {
                    add.setTarget(parent.getTarget());
                }
            }
        }
        return true;
    }

    /** Resolves a mob name to a custom type: a namespaced name must exist as
     * written; a bare name is tried in {@code from}'s namespace first, then
     * matched by path in any namespace. */
    static Optional<ContentId> customMob(SkillRuntime runtime, String written, ContentId from) {
        // A colon after the first character means a namespaced id that must exist as written; a
        // leading colon falls to the bare-name search.
        String text = written.trim().toLowerCase(Locale.ROOT);
        if (text.indexOf(':') > 0) {
            Optional<ContentId> id = ContentId.parse(text);
            return id.filter(found -> runtime.host.mobs().info(found).isPresent());
        }
        if (from != null) {
            Optional<ContentId> own = ContentId.of(from.namespace(), text);
            if (own.isPresent() && runtime.host.mobs().info(own.get()).isPresent()) return own;
        }
        // The bare-name search returns the first id whose path matches, in the order `ids()` gives
        // them.
        for (ContentId id : runtime.host.mobs().ids()) {
            if (id.path().equals(text)) return Optional.of(id);
        }
        return Optional.empty();
    }

    private static boolean shoot(SkillRuntime runtime, SkillCastImpl cast,
                                 Location place, String type) {
        LivingEntity self = cast.caster();
        // A caster that is no longer valid fires nothing.
        if (!self.isValid()) return false;
        Location eye = self.getEyeLocation();
        // The aim is one block above the place, measured from the caster's eyes.
        Vector direction = place.toVector().add(new Vector(0, 1, 0)).subtract(eye.toVector());
        // With no usable aim, fire where the caster looks.
        if (direction.lengthSquared() < 1e-6) direction = eye.getDirection();
        // Names are lowercased and lose a minecraft: prefix, so "Minecraft:Snowball" becomes
        // snowball.
        String kind = type.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "");
        double velocity = cast.number("velocity", 1.6, "v");
        // Thrown projectiles get an upward arc that shrinks as velocity grows.
        boolean thrown = kind.equals("arrow") || kind.equals("snowball")
                || kind.equals("trident") || kind.equals("egg");
        if (thrown) {
            double flat = Math.sqrt(direction.getX() * direction.getX()
                    + direction.getZ() * direction.getZ());
            // Example: a flat distance of 10 at velocity 1.6 adds 10 * 0.2 * 1 = 2 to y before
            // normalising; velocity 3.2 adds 1. Velocities under 0.5 are treated as 0.5, which
            // adds 6.4.
            direction.setY(direction.getY() + flat * 0.2 * (1.6 / Math.max(0.5, velocity)));
        }
        // Normalising after the arc keeps the speed set by velocity alone.
        direction.normalize();

        Projectile fired;
        // Fireballs and skulls take a direction but not the velocity multiplier. Any unknown kind
        // falls back to an arrow.
        switch (kind) {
            case "snowball" -> fired = self.launchProjectile(Snowball.class,
                    direction.multiply(velocity));
            case "egg" -> fired = self.launchProjectile(Egg.class,
                    direction.multiply(velocity));
            case "trident" -> fired = self.launchProjectile(Trident.class,
                    direction.multiply(velocity));
            case "small_fireball", "smallfireball" -> {
                fired = self.launchProjectile(SmallFireball.class);
                ((Fireball) fired).setDirection(direction);
            }
            case "fireball", "large_fireball" -> {
                fired = self.launchProjectile(LargeFireball.class);
                ((Fireball) fired).setDirection(direction);
                ((Fireball) fired)
                        .setYield((float) cast.number("yield", 1, "y"));
                ((Fireball) fired)
                        .setIsIncendiary(cast.bool("incendiary", false, "i", "fire"));
            }
            case "wither_skull", "witherskull", "skull" -> {
                fired = self.launchProjectile(WitherSkull.class);
                ((Fireball) fired).setDirection(direction);
            }
            default -> fired = self.launchProjectile(Arrow.class,
                    direction.multiply(velocity));
        }
        // Skill arrows cannot be picked up.
        if (fired instanceof AbstractArrow arrow) {
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        }
        // The skill damage, scaled by power, is stored under `shotKey`; the default is 0.
        fired.getPersistentDataContainer().set(runtime.shotKey,
                PersistentDataType.DOUBLE,
                cast.number("damage", 0, "d") * cast.power());
        // Marks the projectile as fired by a skill.
        fired.getPersistentDataContainer().set(runtime.skillShotKey,
                PersistentDataType.BYTE, (byte) 1);
        return true;
    }

    private static boolean vfx(SkillRuntime runtime, SkillCastImpl cast, Location place) {
        // No VFX service or no name means nothing to play.
        Vfx vfx = runtime.host.vfx();
        String name = cast.string("id", "", "vfx", "effect", "e", "name", "n", "");
        if (vfx == null || name.isBlank()) return false;
        Optional<VfxInfo> info = vfx.find(name);
        if (info.isEmpty()) {
            runtime.warnOnce("vfx:" + name, "No VFX " + name + " (a mob skill's vfx{id=...}).");
            return false;
        }
        // Scale and speed are at least 0.05, so zero or negative values cannot stop or collapse
        // the effect.
        VfxOptions.Builder options = VfxOptions.builder()
                .scale(Math.max(0.05, cast.number("scale", 1)))
                .speed(Math.max(0.05, cast.number("speed", 1)));
        int loop = cast.integer("loop", 0, "duration", "d");
        // A loop of 0 or less plays the effect without looping.
        if (loop > 0) options.loopFor(loop);
        String tag = cast.string("tag", "");
        if (!tag.isBlank()) options.tag(tag);
        if (cast.bool("follow", false, "f")) {
            // Follow prefers the cast's entity and otherwise the caster.
            Entity follow = cast.entity() != null ? cast.entity() : cast.caster();
            options.follow(follow);
        }
        // The effect faces the way the caster faces.
        place.setYaw(cast.caster().getLocation().getYaw());
        // Success means the host returned a played instance.
        return vfx.play(info.get().id(), place, null, options.build()).isPresent();
    }
}
