/*
 * Runs custom mob skills. Bukkit event handlers and the MobHooks callbacks (spawned, looked) each
 * name a trigger and call fire. fire walks the mob's skill lines and dispatches the ones that
 * match, and runLine checks chance, conditions and cooldown before running a line now or on a
 * delay. The private fire resolves the targets and runs the registered mechanic. Metaskills go
 * through cast, which checks depth, cooldown and conditions; execute then walks their lines and
 * pauses at delay or wait by scheduling the rest through later. Per-mob SkillState lives in a
 * concurrent map keyed by UUID, and the generation counter, bumped by replace and stop, makes
 * steps scheduled before that point do nothing.
 */
package ai.resourcepack.engine.core.skill;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.EntityInfo;
import ai.resourcepack.engine.api.Items;
import ai.resourcepack.engine.api.MobSkills;
import ai.resourcepack.engine.api.MobState;
import ai.resourcepack.engine.api.Mobs;
import ai.resourcepack.engine.api.SkillCondition;
import ai.resourcepack.engine.api.SkillMechanic;
import ai.resourcepack.engine.api.SkillTargeter;
import ai.resourcepack.engine.api.Sounds;
import ai.resourcepack.engine.api.Vfx;
import ai.resourcepack.engine.api.event.MobSkillEvent;
import ai.resourcepack.engine.core.entity.MobHooks;
import ai.resourcepack.engine.core.textfx.TextEffectCatalogue;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Runs the skills of custom mobs: listens for the events that trigger them, runs their
 * skill lines and metaskills, and keeps per-mob state in {@link SkillState}, keyed by
 * the mob's UUID.
 */
public final class SkillRuntime implements Listener, MobSkills, MobHooks {
    // lines one run may execute without a delay
    static final int MAX_LINES_PER_TICK = 64;
    // delayed steps one mob may have waiting at once
    static final int MAX_RUNNING = 200;
    // how deep metaskills may call metaskills
    static final int MAX_DEPTH = 16;
    // how deep skill sets may trigger each other within one call
    static final int MAX_NESTING = 8;

    /** What the skill runtime needs from the rest of the engine. */
    public interface Host {
        /**
         * mobOf uses this to turn an entity into its mob id, and the default spawn delegates to
         * it.
         */
        Mobs mobs();

        Vfx vfx();

        Sounds sounds();

        Items items();

        boolean tint(Entity entity, int rgb, long ticks);

        /** The entity's level; 1 without a level layer. */
        default int level(Entity entity) {
            return 1;
        }

        /**
         * Scales skill strength. dispatch and the API cast copy it into context.power, and a
         * metaskill condition with the power action multiplies it further.
         */
        default double levelPower(Entity entity) {
            return 1;
        }

        /** The entity's faction; null without a faction layer. */
        default String faction(Entity entity) {
            return null;
        }

        /** Spawns a mob; without a level layer the level is ignored. */
        default Optional<Entity> spawn(Location at, ContentId mob, int level) {
            // The default drops the level argument and asks mobs() for a plain spawn.
            return mobs().spawn(at, mob);
        }

        /** Shows or hides a bone of the model; false when not supported. */
        default boolean boneVisible(Entity body, String bone, boolean visible) {
            return false;
        }

        /** Swaps the entity's model; false when not supported. */
        default boolean swapModel(Entity body, ContentId model) {
            return false;
        }

        /** Sets the default animation for a state; false when not supported. */
        default boolean defaultState(Entity body, MobState state, String animation) {
            return false;
        }
    }

    /** The registered mechanic, targeter and condition names. */
    public SkillDefinitions.Names names() {
        // The registry is handed out as its read-only Names view. It holds the built-in names
        // installed in the constructor plus those added through the register methods.
        return registry;
    }

    /**
     * Filled by the install calls in the constructor and by registerMechanic, registerCondition
     * and registerTargeter. fire and test look mechanics and conditions up here by name.
     */
    final SkillRegistry registry = new SkillRegistry();
    final Plugin plugin;
    final Host host;
    final NamespacedKey parentKey;
    /**
     * Projectiles carrying a BYTE under this key are skipped by onDamage, onLaunch and
     * onProjectileHit, so they trigger neither ~onAttack, ~onShoot nor ~onProjectileHit.
     */
    final NamespacedKey skillShotKey;
    final NamespacedKey shotKey;

    // swapped whole on reload
    private volatile Map<ContentId, SkillDefinitions.MobSkillSet> mobs = Map.of();
    /**
     * metaskill copies this field into a local before searching, so one lookup never mixes the
     * maps from before and after a reload.
     */
    private volatile Map<ContentId, SkillDefinitions.Metaskill> metaskills = Map.of();
    /**
     * Entries are made lazily by state(), removed by the sweep in start once their entity is gone,
     * and all cleared by stop.
     */
    private final Map<UUID, SkillState> states = new ConcurrentHashMap<>();
    // bumped on reload and stop; delayed steps from an older generation are dropped
    volatile int generation;

    // mobs summoned by skills, capped per world; pruned as they become invalid
    static final int MAX_SUMMONED_PER_WORLD = 100;
    /**
     * Only the entities registered through summoned(Entity) are counted. roomToSummon drops the
     * invalid ones.
     */
    private final Set<Entity> summoned = ConcurrentHashMap.newKeySet();

    /** Trims the tracked set against the cap. True: one more body will fit in that world. */
    boolean roomToSummon(World world) {
        // Walks every tracked entity in every world, removing invalid ones and counting the valid
        // ones in this world. With 99 counted it returns true; with 100 it returns false.
        int in = 0;
        Iterator<Entity> it = summoned.iterator();
        while (it.hasNext()) {
            Entity entity = it.next();
            if (!entity.isValid()) it.remove();
            else if (entity.getWorld().equals(world)) in++;
        }
        return in < MAX_SUMMONED_PER_WORLD;
    }

    /**
     * Callers register a body here after spawning it, so that later roomToSummon calls count it.
     */
    void summoned(Entity entity) {
        summoned.add(entity);
    }

    /**
     * Keys already warned about through warnOnce. replace clears it, so each warning can show once
     * more after a reload.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    /**
     * Each thread gets a one-element array holding how deeply fire calls are nested. fire changes
     * the count in place, so the ThreadLocal is never set again.
     */
    private final ThreadLocal<int[]> nesting = ThreadLocal.withInitial(() -> new int[1]);
    // set while a skill deals damage, so that damage does not trigger ~onAttack again
    final ThreadLocal<boolean[]> skillDamage = ThreadLocal.withInitial(() -> new boolean[1]);
    // parsed inline skill lines, cached by their text
    private final Map<String, List<SkillLine>> inline = new ConcurrentHashMap<>();
    /**
     * The timer handle from start. It is null before start and after stop.
     */
    private Tasks.Handle sweep;
    /**
     * Read from skills.debug on each replace. When true, the private fire logs every mechanic run
     * with its targets.
     */
    private volatile boolean debug;

    public SkillRuntime(Plugin plugin, Host host) {
        this.plugin = plugin;
        this.host = host;
        // The keys take the plugin's namespace, so they stay the same across restarts of the same
        // plugin.
        this.parentKey = new NamespacedKey(plugin, "skill-parent");
        this.skillShotKey = new NamespacedKey(plugin, "skill-shot");
        this.shotKey = new NamespacedKey(plugin, "entity-shot");
        // the built-in mechanics, targeters and conditions
        Mechanics.install(this);
        // Later installs run after earlier ones. If two of them register the same name, which one
        // wins depends on how SkillRegistry handles duplicates.
        MoreMechanics.install(this);
        Targeters.install(this);
        Conditions.install(this);
    }

    /** Installs freshly loaded skill sets. */
    public void replace(SkillDefinitions.Result loaded) {
        // The generation is bumped first. Delayed steps already queued captured the old value, so
        // later's wrapper and execute let them go when they come due.
        generation++;
        // Cached inline lines are dropped so they are parsed again after the reload, and their
        // parse warnings can show again.
        inline.clear();
        warned.clear();
        mobs = loaded.mobs;
        metaskills = loaded.metaskills;
        // The setting defaults to false when skills.debug is missing.
        debug = plugin.getConfig().getBoolean("skills.debug", false);
        // timers and pending counts start over with the new sets
        for (SkillState state : states.values()) {
            state.timers.clear();
            // Steps still queued from the old generation each decrement this when they come due.
            // later floors the value at 0, so the count does not go negative after this reset.
            state.running = 0;
        }
    }

    public void start() {
        // Every 200 ticks, starting 200 ticks from now, drops the state of every UUID the server
        // no longer resolves to a valid entity, and takes down its boss bars first.
        sweep = Tasks.globalTimer(plugin,
                () -> states.entrySet().removeIf(entry -> {
                    Entity entity = plugin.getServer().getEntity(entry.getKey());
                    boolean gone = entity == null || !entity.isValid();
                    if (gone) hideBars(entry.getValue());
                    return gone;
                }),
                200L, 200L);
    }

    public void stop() {
        // The generation is bumped before the states go, so steps already queued do nothing when
        // they come due.
        generation++;
        if (sweep != null) { sweep.cancel(); sweep = null; }
        for (SkillState state : states.values()) hideBars(state);
        states.clear();
        // Bars are hidden before the states are cleared, because after clear() nothing refers to
        // them.
        Projectiles.stopAll();
    }

    /** Clears this mob's boss bars. */
    static void hideBars(SkillState state) {
        // Players are removed before the bar is hidden, so no viewer keeps a stale bar.
        for (BossBar bar : state.bars.values()) { bar.removeAll(); bar.setVisible(false); }
        state.bars.clear();
    }

    private Optional<ContentId> mobOf(Entity entity) {
        // A null entity yields empty. Otherwise the host's mob registry decides whether this
        // entity is a custom mob.
        return entity == null ? Optional.empty() : host.mobs().idOf(entity);
    }

    /**
     * Returns null for entities that are not living and for entities that are not custom mobs.
     * Otherwise it returns the stored state, creating one on first use. A custom mob without a
     * skill set still gets a state, with a null stance and no variables.
     */
    SkillState state(Entity entity) {
        if (!(entity instanceof LivingEntity)) return null;
        SkillState state = states.get(entity.getUniqueId());
        if (state != null) return state;
        Optional<ContentId> id = mobOf(entity);
        if (id.isEmpty()) return null;
        SkillDefinitions.MobSkillSet set = mobs.get(id.get());
        SkillState made = new SkillState(set == null ? null : set.stance);
        if (set != null) {
            // The skill set's starting variables are copied into the fresh state, which then owns
            // and changes its own copy.
            made.vars.putAll(set.variables);
            if (set.threatTable) made.threat = new ThreatTable();
        }
        // If two threads create a state at the same moment, putIfAbsent keeps the first, and both
        // callers get that stored instance.
        SkillState raced = states.putIfAbsent(entity.getUniqueId(), made);
        return raced == null ? made : raced;
    }

    /**
     * Reads the stance without creating state, and returns null for unknown mobs.
     */
    String stanceOf(Entity entity) {
        SkillState state = entity == null ? null : states.get(entity.getUniqueId());
        return state == null ? null : state.stance;
    }

    void warnOnce(String key, String message) {
        // Set.add returns false for a key already seen, so each key logs only once until replace
        // clears the set.
        if (warned.add(key)) plugin.getLogger().warning(message);
    }

    // ===== triggers =====

    @Override
    public void spawned(LivingEntity body, ContentId id) {
        // state() creates the entry here, so the first looked call afterwards sees the mob as
        // known and does not fire load.
        SkillState state = state(body);
        if (state == null) return;
        Location at = body.getLocation();
        // Holds the world name (null when the location has no world), then x, y and z as doubles.
        state.spawnedAt = new Object[] {
                at.getWorld() == null ? null : at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ()
        };
        // The generation is captured now. A reload or stop within the tick makes the delayed run
        // skip both triggers.
        int gen = generation;
        // a tick later, on the body's own scheduler
        Tasks.onLater(plugin, body, () -> {
            // A body that is removed before its first tick fires neither spawn nor spawnorload.
            if (gen != generation || !body.isValid()) return;
            fire(body, id, "spawn", null, null, 0);
            fire(body, id, "spawnorload", null, null, 0); // fires either way
        }, () -> {}, 1L);
    }

    @Override
    public void looked(LivingEntity body, ContentId id, EntityInfo info, long now) {
        // Called with the current time in now. Timer lines compare against it through state.due,
        // in the same units as now.
        SkillDefinitions.MobSkillSet set = mobs.get(id);
        // a body without state yet has just been loaded
        boolean known = states.containsKey(body.getUniqueId());
        SkillState state = state(body);
        if (state == null) return;
        // known was read before state() could create the entry. A missing entry means this body
        // was never seen through spawned, so load and spawnorload fire.
        if (!known) {
            fire(body, id, "load", null, null, 0);
            fire(body, id, "spawnorload", null, null, 0);
        }
        if (info != null) name(body, info, state);
        // A mob without a skill set loops over an empty list and still gets its name, threat and
        // target checks.
        for (SkillLine line : set == null ? List.<SkillLine>of() : set.lines) {
            if (!"timer".equals(SkillDefinitions.MobSkillSet.trigger(line))) continue;
            long interval;
            try {
                // The trigger argument is the interval. For example, "0" becomes 1, and "abc"
                // makes the line skip silently.
                interval = Math.max(1L, Long.parseLong(line.trigger.arg.trim()));
            } catch (RuntimeException e) {
                continue;
            }
            // dispatch gets no inherited Run, so it makes its own Run and closes it after the line
            // runs.
            if (state.due(line, now, interval)) dispatch(body, id, state, line, "timer", null, null, 0, false, null);
        }
        if (state.threat != null && body instanceof Mob) threat(body, (Mob) body, state);
        // target changes fire entercombat, changetarget and dropcombat
        if (body instanceof Mob) {
            LivingEntity target = ((Mob) body).getTarget();
            UUID current = target == null ? null : target.getUniqueId();
            UUID was = state.lastTarget;
            // Compares the target's UUID with the one seen last time. Going from null to A fires
            // entercombat and then changetarget. Going from A to B fires only changetarget. Going
            // from B to null fires dropcombat.
            if (current == null ? was != null : !current.equals(was)) {
                state.lastTarget = current;
                if (target != null) {
                    if (was == null) fire(body, id, "entercombat", target, null, 0);
                    fire(body, id, "changetarget", target, null, 0);
                } else {
                    fire(body, id, "dropcombat", null, null, 0);
                }
            }
        }
    }

    // keeps the mob's target on the top of its threat table, dropping entries that left range
    private void threat(LivingEntity body, Mob mob, SkillState state) {
        // Entries are kept up to twice the follow range plus 8 blocks. A follow range of 16 gives
        // 40, compared as a squared distance of 1600.
        double reach = SkillMath.followRange(body) * 2.0 + 8.0;
        Location at = body.getLocation();
        // The predicate returns true for entries to drop: UUIDs that no longer resolve, entities
        // that are not living, invalid or dead, in another world, creative or spectator players,
        // and anything beyond reach.
        state.threat.prune(uuid -> {
            Entity entity = plugin.getServer().getEntity(uuid);
            if (!(entity instanceof LivingEntity) || !entity.isValid() || entity.isDead()
                    || entity.getWorld() != body.getWorld()) return true;
            if (entity instanceof Player player) {
                GameMode mode = player.getGameMode();
                if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return true;
            }
            return entity.getLocation().distanceSquared(at) > reach * reach;
        });
        LivingEntity current = mob.getTarget();
        // Without this, a target the mob picked on its own with no threat recorded could lose to
        // an empty table and be dropped.
        if (current != null && current.isValid() && state.threat.get(current.getUniqueId()) <= 0)
            state.threat.add(current.getUniqueId(), 1); // the current target counts for some threat
        // choose is given the current target, which it may use when picking among the entries.
        UUID chosen = state.threat.choose(current == null ? null : current.getUniqueId());
        if (chosen == null) {
            // An empty table clears the target, so the mob stops chasing.
            if (current != null) mob.setTarget(null);
            return;
        }
        if (current != null && chosen.equals(current.getUniqueId())) return;
        Entity next = plugin.getServer().getEntity(chosen);
        // If the chosen UUID no longer resolves to a living entity, the current target stays.
        if (next instanceof LivingEntity) mob.setTarget((LivingEntity) next);
    }

    /** The threat table of one mob, or null. */
    ThreatTable threatOf(Entity entity) {
        // Unlike variable and stanceOf, this creates state for a custom mob that has none yet.
        SkillState state = state(entity);
        return state == null ? null : state.threat;
    }

    /**
     * Fills the placeholders in the mob's name, only writing when it changed, and stops
     * once something else has renamed the mob.
     */
    private void name(LivingEntity body, EntityInfo info, SkillState state) {
        // Only names that contain a '{' are filled. Once another writer has renamed the mob,
        // nameTaken stops all further filling for this state.
        Optional<String> written = info.name();
        if (written.isEmpty() || written.get().indexOf('{') < 0 || state.nameTaken) return;
        String current = body.getCustomName();
        // nameSet is the last name written here. A different, non-null current name means
        // something else renamed the mob. A null current name does not count as taken.
        if (state.nameSet != null && current != null && !current.equals(state.nameSet)) {
            state.nameTaken = true;
            return;
        }
        // With health 12.3 and max 40, {hp} is filled from 13, {max_hp} from 40, and {hp%} from
        // round(30.75), which is 31. {hp%} is 0 when max is 0 or less.
        double max = SkillMath.maxHealth(body);
        // rounded up, so a living mob never shows 0
        String filled = written.get()
                .replace("{hp}", SkillText.number(Math.ceil(body.getHealth())))
                .replace("{max_hp}", SkillText.number(max))
                .replace("{hp%}", SkillText.number(max <= 0 ? 0 : Math.round(body.getHealth() / max * 100)))
                .replace("{stance}", state.stance == null ? "" : state.stance)
                .replace("{level}", String.valueOf(host.level(body)));
        // Text effects are formatted before the & color codes are translated.
        String name = ChatColor.translateAlternateColorCodes('&', TextEffectCatalogue.formatInstalled(filled));
        // nameSet is updated even when the name is unchanged, so the next rename check compares
        // against this text.
        if (!name.equals(current)) body.setCustomName(name);
        state.nameSet = name;
    }

    /**
     * One drop table condition, judged against the mob, or against the killer with a
     * leading {@code ~}. A condition that does not parse fails.
     */
    @Override
    public boolean condition(LivingEntity body, Entity killer, String text) {
        // A leading ~ is stripped and judges the condition against the killer.
        boolean onKiller = text.startsWith("~");
        SkillParser.Parsed parsed = SkillParser.condition(onKiller ? text.substring(1) : text, onKiller);
        // Text that fails to parse, or that parses to no condition, warns once for that text and
        // fails.
        if (!parsed.ok() || parsed.line.conditions.isEmpty()) {
            warnOnce("tablecond:" + text,
                    "A drop table condition does not parse (" + text + "): " + parsed.error);
            return false;
        }
        SkillLine.Cond cond = parsed.line.conditions.get(0);
        SkillState state = state(body);
        Optional<ContentId> id = mobOf(body);
        // A body that is not a custom mob, or has no state, passes every drop table condition.
        if (state == null || id.isEmpty()) return true;
        // The Run is marked as a death run with the body's location, so any delayed step runs at
        // that spot. The trigger name is droptable.
        SkillContext context = new SkillContext(body, id.get(), state, killer, "droptable",
                new SkillContext.Run(null, generation, true, body.getLocation(), 0));
        // The killer is used when the condition targets the trigger or the text began with ~. A
        // null subject always fails.
        Entity subject = cond.onTrigger || onKiller ? killer : body;
        boolean pass = subject != null && test(context, cond, subject) != cond.negate;
        // An action of false inverts the result. For example, a passing condition with that action
        // makes the drop table condition fail.
        return cond.action.equals("false") ? !pass : pass;
    }

    /** A mob's variable, without creating state for it. */
    String variable(Entity entity, String name) {
        // Reads only an existing state. The name goes through SkillState.varName before the
        // lookup.
        SkillState state = entity == null ? null : states.get(entity.getUniqueId());
        return state == null ? null : state.vars.get(SkillState.varName(name));
    }

    /**
     * Fires a trigger on a mob. {@code source} is the entity behind the trigger, which
     * {@code @trigger} targets; null when there is none.
     */
    void fire(LivingEntity body, ContentId id, String trigger, Entity source, Event event, double damage) {
        // No trigger argument is given, so every line with this trigger matches whatever argument
        // it has.
        fire(body, id, trigger, null, source, event, damage);
    }

    void fire(LivingEntity body, ContentId id, String trigger, String arg, Entity source, Event event, double damage) {
        SkillDefinitions.MobSkillSet set = mobs.get(id);
        // Returns before touching state, so a mob without lines never gets a state from a trigger.
        if (set == null || set.lines.isEmpty()) return;
        SkillState state = state(body);
        if (state == null) return;
        boolean death = trigger.equals("death");
        // One Run is shared by every line this trigger dispatches. For a death, the body's
        // location is kept so delayed steps can run there.
        SkillContext.Run run = new SkillContext.Run(event, generation, death,
                death ? body.getLocation() : null, damage);
        // The count is per thread, so nested fires counted here are the ones made synchronously,
        // such as a skill's damage setting off ~onDamaged.
        int[] depth = nesting.get();
        // mobs triggering each other's skills would otherwise recurse without end
        if (depth[0] >= MAX_NESTING) {
            warnOnce("nesting", "A mob skill set off skills 8 deep (two mobs hurting each other "
                    + "from ~onDamaged?). Stopped there; it happens again without this warning.");
            return;
        }
        // The count goes up before the loop and down in finally, so a mechanic that throws still
        // leaves the count balanced.
        depth[0]++;
        try {
            for (SkillLine line : set.lines) {
                String t = SkillDefinitions.MobSkillSet.trigger(line);
                // A combat line answers to attack, damaged, spawn and death.
                boolean inCombat = t.equals("combat") && (trigger.equals("attack") || trigger.equals("damaged")
                        || trigger.equals("spawn") || trigger.equals("death"));
                // Timer lines are skipped here, because looked runs them on its own schedule.
                if (!(t.equals(trigger) || inCombat) || t.equals("timer")) continue;
                // a trigger argument given on both sides must match
                if (arg != null && line.trigger != null && line.trigger.arg != null
                        && !line.trigger.arg.isBlank() && !line.trigger.arg.trim().equalsIgnoreCase(arg)) continue;
                dispatch(body, id, state, line, trigger, source, event, damage, death, run);
            }
        } finally {
            depth[0]--;
            // the event is over once its handlers have run
            run.eventLive = false;
        }
    }

    private void dispatch(LivingEntity body, ContentId id, SkillState state, SkillLine line, String trigger,
                          Entity source, Event event, double damage, boolean death,
                          SkillContext.Run inherited) {
        if (line.health != null) {
            double max = SkillMath.maxHealth(body);
            // The health test gets the current and maximum health. The damaged case adjusts the
            // current health first.
            double health = body.getHealth();
            // the damage is not applied yet: test the health this hit leaves
            if (trigger.equals("damaged")) health = Math.max(0, health - damage);
            boolean in = line.health.test(health, max);
            // Without once, the line runs while health is in range. With once, it runs only when
            // state.crossing reports true for this reading.
            if (line.health.once ? !state.crossing(line, in) : !in) return;
        }
        // Lines from fire share the trigger's Run. A timer line makes its own, taking the death
        // location only for death.
        SkillContext.Run run = inherited != null ? inherited
                : new SkillContext.Run(event, generation, death, death ? body.getLocation() : null, damage);
        SkillContext context = new SkillContext(body, id, state, source, trigger, run);
        context.power = host.levelPower(body);
        // top makes runLine fire MobSkillEvent for this dispatched line.
        context.top = true;
        runLine(context, line);
        // Only a Run made here is closed here. An inherited Run is closed by fire after all its
        // lines.
        if (inherited == null) run.eventLive = false;
    }

    // ===== flow control =====

    void execute(SkillContext context, List<SkillLine> lines, int from) {
        for (int i = from; i < lines.size(); i++) {
            // Each line checks again that the caster is alive and that no reload has happened,
            // since this loop also resumes after delays.
            if (!context.alive() || context.run.generation != generation) return;
            SkillLine line = lines.get(i);
            if (!line.mechanic.equals("delay") && !line.mechanic.equals("wait")) {
                // Delay and wait lines do not count. With the budget of 64, the 65th counted line
                // in one run warns once and ends the run. later resets the count.
                if (++context.run.executed > MAX_LINES_PER_TICK) {
                    warnOnce("budget:" + line.source, "A mob skill ran " + MAX_LINES_PER_TICK
                            + " lines without a delay (" + line.source + "); the rest of that run "
                            + "was dropped. Is a skill calling itself?");
                    return;
                }
                runLine(context, line);
                continue;
            }
            // The pause length is read from ticks, t, duration or d, defaulting to 0 and rounded
            // to whole ticks.
            long ticks = Math.round(new SkillCastImpl(this, context, line.args, null)
                    .number("ticks", 0.0, "t", "", "duration", "d"));
            // A pause of zero or less does not wait, and the next line runs at once.
            if (ticks <= 0) continue;
            int next = i + 1;
            // The rest of the list resumes from the next index after the pause, and this call
            // returns. If later drops the step, the rest never runs.
            later(context, ticks, () -> execute(context, lines, next));
            return;
        }
    }

    void runLine(SkillContext context, SkillLine line) {
        // With chance 0.25, the line runs only when the random draw is below 0.25.
        if (line.chance < 1.0 && ThreadLocalRandom.current().nextDouble() >= line.chance) return;
        for (SkillLine.Cond cond : line.conditions) {
            // Each condition judges the trigger entity or the caster. A missing subject fails. A
            // negated condition needs a fail, and the others need a pass.
            Entity subject = cond.onTrigger ? context.trigger : context.caster;
            boolean pass = subject != null && test(context, cond, subject);
            if (pass == cond.negate) return;
        }
        SkillCastImpl options = new SkillCastImpl(this, context, line.args, null);
        // The cooldown is keyed per line by state.lineKey. A line still cooling is skipped, and
        // otherwise the cooldown starts before the mechanic runs.
        String rawCooldown = line.args.get("cooldown", "cd");
        if (rawCooldown != null) {
            String key = context.state.lineKey(line);
            long now = System.currentTimeMillis();
            if (context.state.cooling(key, now)) return;
            // the cooldown covers the line; its delayed repeats still fire
            context.state.cool(key, now, options.number("cooldown", 0, "cd"));
        }
        // The event fires once per context. top is cleared after the first line, so later lines
        // run with this context do not fire it again.
        if (context.top) {
            // the first line a trigger runs fires MobSkillEvent, which may cancel it
            MobSkillEvent event = new MobSkillEvent(context.caster, context.mob, line.text,
                    context.triggerName, context.trigger);
            plugin.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            context.top = false;
        }
        // delay and repeat, in ticks
        long delay = Math.round(options.number("delay", 0));
        // Repeat is clamped to 0 through 200. The interval is at least 1 and defaults to 20.
        int repeat = Math.max(0, Math.min(200, (int) Math.round(options.number("repeat", 0))));
        long interval = Math.max(1L, Math.round(options.number("repeatinterval", 20, "ri", "repeati", "interval")));
        // auras, buffs and debuffs do not repeat
        if (line.mechanic.equals("aura") || line.mechanic.equals("buff") || line.mechanic.equals("debuff")) repeat = 0;
        Runnable once = () -> fire(context, line);
        if (delay > 0) later(context, delay, once);
        else once.run();
        // With delay 10, repeat 3 and interval 20, the line runs at ticks 10, 30, 50 and 70. Each
        // scheduled run counts against MAX_RUNNING.
        for (int r = 1; r <= repeat; r++) later(context, delay + r * interval, once);
    }

    private void fire(SkillContext context, SkillLine line) {
        // The caster is checked again, since this may run after a delay.
        if (!context.alive()) return;
        // An unknown mechanic warns once per name and does nothing.
        SkillRegistry.Mechanic mechanic = registry.findMechanic(line.mechanic);
        if (mechanic == null) {
            warnOnce("mechanic:" + line.mechanic,
                    "No mechanic " + line.mechanic + " (" + line.source + "); that line does nothing "
                            + "until a plugin registers it.");
            return;
        }
        // selfByDefault decides whether a line without a targeter falls back to the caster or to
        // the trigger entity.
        List<Object> targets = targets(context, line, mechanic.selfByDefault());
        if (debug) plugin.getLogger().info("[skills] " + context.mob.path() + " ~"
                + context.triggerName + ": " + line.text + " -> " + describe(targets));
        // A mechanic that throws warns once per source and mechanic. The full trace is logged at
        // FINE, and the next lines keep running.
        try {
            mechanic.run(context, line, targets);
        } catch (RuntimeException e) {
            warnOnce("threw:" + line.source + line.mechanic,
                    "Mob skill " + line.text + " (" + line.source + ") failed: " + e);
            plugin.getLogger().log(Level.FINE, "Mob skill failed", e);
        }
    }

    /** A short list of the targets, for the {@code skills.debug} log. */
    private static String describe(List<Object> targets) {
        // Shows at most four names and then a count of the rest. Six targets give "a, b, c, d,
        // +2". Entity names have § color codes stripped, and locations show rounded coordinates.
        List<String> names = new ArrayList<>();
        for (Object target : targets) {
            if (names.size() == 4) { names.add("+" + (targets.size() - 4)); break; }
            names.add(target instanceof Entity ? SkillText.name((Entity) target).replaceAll("\u00a7.", "")
                    : target instanceof Location where ? "(" + Math.round(where.getX()) + ", "
                    + Math.round(where.getY()) + ", " + Math.round(where.getZ()) + ")"
                    : String.valueOf(target));
        }
        return names.isEmpty() ? "nothing" : String.join(", ", names);
    }

    /**
     * A line without a targeter uses the targets its metaskill narrowed. Failing that, it uses the
     * trigger entity, but only for mechanics that do not default to self. Otherwise it uses the
     * caster.
     */
    List<Object> targets(SkillContext context, SkillLine line, boolean selfByDefault) {
        // without a targeter, a line uses the targets its metaskill kept
        if (line.targeter == null) {
            if (context.inherited != null) return context.inherited;
            if (!selfByDefault && context.trigger != null) return List.of(context.trigger);
            return List.of(context.caster);
        }
        return Targeters.resolve(this, context, line.targeter);
    }

    /**
     * An unknown condition name warns once and fails. A condition that throws also warns once and
     * fails.
     */
    boolean test(SkillContext context, SkillLine.Cond cond, Object subject) {
        SkillRegistry.Condition condition = registry.findCondition(cond.ref.name);
        if (condition == null) {
            warnOnce("condition:" + cond.ref.name, "No condition " + cond.ref.name + "; it never passes.");
            return false;
        }
        try {
            return condition.test(new SkillCastImpl(this, context, cond.ref.args, subject));
        } catch (RuntimeException e) {
            warnOnce("cthrew:" + cond.ref.name, "Mob skill condition " + cond + " failed: " + e);
            return false;
        }
    }

    /**
     * Runs a delayed step on the caster's scheduler, or at its location once it has died
     * or become invalid. At most {@link #MAX_RUNNING} steps wait per mob.
     */
    void later(SkillContext context, long ticks, Runnable task) {
        // When 200 steps are already waiting for this mob, new ones are dropped, with a single
        // warning per state.
        SkillState state = context.state;
        if (state.running >= MAX_RUNNING) {
            if (!state.warnedBudget) {
                state.warnedBudget = true;
                plugin.getLogger().warning("A custom mob has " + MAX_RUNNING + " skills waiting at once; "
                        + "new ones are dropped until some finish.");
            }
            return;
        }
        // The slot is taken now. The wrapper gives it back when it runs, and so does the second
        // callback of onLater.
        state.running++;
        int gen = generation;
        Runnable wrapped = () -> {
            // The slot is given back before the generation check, so steps from before a reload
            // still free their slot. Math.max keeps the count at zero or above after replace
            // resets it.
            state.running = Math.max(0, state.running - 1);
            if (gen != generation) return; // reloaded since: let go
            // a delayed step starts a new line budget and is no longer inside the event
            context.run.executed = 0;
            context.run.eventLive = false;
            task.run();
        };
        // A dead or invalid caster has no scheduler of its own to use, so the step runs at the
        // caster's location instead.
        if (context.run.death || !context.caster.isValid()) {
            Location at = context.casterLocation();
            // With no world to schedule in, the slot is given back and the step is dropped.
            if (at.getWorld() == null) {
                state.running--;
                return;
            }
            // Delays below one tick are raised to one.
            Tasks.atLater(plugin, at, wrapped, Math.max(1L, ticks));
        } else {
            Tasks.onLater(plugin, context.caster, wrapped,
                    () -> state.running = Math.max(0, state.running - 1), Math.max(1L, ticks));
        }
    }

    // ===== metaskills =====

    Optional<SkillDefinitions.Metaskill> metaskill(String name, ContentId from) {
        // Names are trimmed and lowercased. A colon after the first character means a full id. A
        // bare name tries the caster's namespace, then the lowest matching id by compareTo in any
        // namespace. For example, "fireball" from a mob in namespace "dungeon" finds
        // dungeon:fireball first.
        if (name == null || name.isBlank()) return Optional.empty();
        String written = name.trim().toLowerCase(Locale.ROOT);
        Map<ContentId, SkillDefinitions.Metaskill> all = metaskills;
        // A leading colon gives index 0, so such a name is treated as bare.
        if (written.indexOf(':') > 0) return ContentId.parse(written).map(all::get);
        // a bare name tries the caster's own namespace first
        if (from != null) {
            Optional<ContentId> own = ContentId.of(from.namespace(), written);
            if (own.isPresent() && all.containsKey(own.get())) return Optional.of(all.get(own.get()));
        }
        // then any namespace, lowest id first
        return all.values().stream().filter(skill -> skill.id.path().equals(written))
                .min((a, b) -> a.id.compareTo(b.id));
    }

    /**
     * Runs a metaskill from inside another skill, with the caster's state and identity.
     * The caster's namespace is searched first.
     */
    boolean cast(SkillContext parent, String name, List<Object> targets) {
        Optional<SkillDefinitions.Metaskill> found = metaskill(name, parent.mob);
        if (found.isEmpty()) {
            warnOnce("skill:" + name, "No metaskill " + name + " for " + parent.mob
                    + ". Metaskills go in a content pack's skills/ folder.");
            return false;
        }
        SkillDefinitions.Metaskill skill = found.get();
        // A call at or past depth 16 warns once per metaskill and runs nothing.
        if (parent.depth >= MAX_DEPTH) {
            warnOnce("depth:" + skill.id, "Metaskill " + skill.id + " was called " + MAX_DEPTH
                    + " deep; stopped there. Does it call itself without a delay?");
            return false;
        }
        // The cooldown key belongs to the caster's state, so every trigger of the same mob shares
        // one cooldown per metaskill.
        String key = "skill:" + skill.id;
        long now = System.currentTimeMillis();
        if (parent.state.cooling(key, now)) {
            // while cooling down, the onCooldownSkill runs instead
            if (skill.onCooldownSkill != null) cast(parent.child(targets), skill.onCooldownSkill, targets);
            return false;
        }
        SkillContext context = parent.child(targets);
        for (SkillLine.Cond cond : skill.conditions) {
            boolean pass = test(context, cond, context.caster) != cond.negate;
            // With a passing condition, false aborts. power multiplies context.power by the
            // argument, and a bad number is ignored. cast runs another skill too. castinstead runs
            // the other skill and returns true. With a failing condition, orelsecast runs the
            // other skill and returns false. Any other action aborts on a fail.
            switch (cond.action) {
                case "false" -> { if (pass) return false; }
                case "power" -> { if (pass) try { context.power *= Double.parseDouble(cond.actionArg); } catch (NumberFormatException ignored) { } }
                case "cast" -> { if (pass) cast(context, cond.actionArg, targets); }
                case "castinstead" -> { if (pass) { cast(context, cond.actionArg, targets); return true; } }
                case "orelsecast" -> { if (!pass) { cast(context, cond.actionArg, targets); return false; } }
                default -> { if (!pass) return false; }
            }
        }
        // trigger conditions, then target conditions narrowing the targets the lines inherit
        for (SkillLine.Cond cond : skill.triggerConditions) {
            // Without a trigger entity, every trigger condition counts as failed. A pass aborts
            // for conditions whose action is false, and a fail aborts for the rest.
            boolean pass = context.trigger != null && test(context, cond, context.trigger) != cond.negate;
            if (pass == cond.action.equals("false")) return false;
        }
        List<Object> kept = targets;
        // Targets are narrowed only when target conditions exist. A target stays only if it passes
        // every one of them, and the lines then inherit the kept list.
        if (!skill.targetConditions.isEmpty()) {
            kept = new ArrayList<>();
            for (Object target : targets) {
                boolean all = true;
                for (SkillLine.Cond cond : skill.targetConditions) {
                    boolean pass = test(context, cond, target) != cond.negate;
                    if (pass == cond.action.equals("false")) { all = false; break; }
                }
                if (all) kept.add(target);
            }
            context.inherited = kept;
        }
        // The targets are checked after narrowing, so filtering everything out cancels the skill
        // when cancelIfNoTargets is set.
        if (skill.cancelIfNoTargets && kept.isEmpty()) return false;
        MobSkillEvent event = new MobSkillEvent(context.caster, context.mob, skill.id.toString(),
                context.triggerName, context.trigger);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // The cooldown starts only after the event was not cancelled, and it uses the time read
        // before the conditions.
        parent.state.cool(key, now, skill.cooldown);
        // Lines start at index 0 in the child context, so delays inside them pause only this
        // metaskill.
        execute(context, skill.lines, 0);
        return true;
    }

    /**
     * Parsed lines are cached by trimmed text, and pieces that fail to parse are skipped with one
     * warning each. The cached, unmodifiable list keeps the source of whichever caller parsed that
     * text first.
     */
    List<SkillLine> inline(String value, String source) {
        if (value == null || value.isBlank()) return List.of();
        return inline.computeIfAbsent(value.trim(), text -> {
            List<SkillLine> out = new ArrayList<>();
            for (String piece : SkillParser.inline(text)) {
                SkillParser.Parsed parsed = SkillParser.parse(piece);
                if (!parsed.ok()) {
                    warnOnce("inline:" + piece, "Skipped " + piece + " in " + source + ": " + parsed.error);
                    continue;
                }
                parsed.line.source = source;
                out.add(parsed.line);
            }
            return List.copyOf(out);
        });
    }

    // ===== bukkit events =====

    private static Entity source(Entity damager) {
        // A projectile stands for its shooter when the shooter is an entity. Otherwise the damager
        // itself is the source.
        if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Entity) {
            return (Entity) ((Projectile) damager).getShooter();
        }
        return damager;
    }

    /**
     * getFinalDamage is used both for the threat added and for the damage that ~onDamaged lines
     * see.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Entity victim = event.getEntity();
        double damage = event.getFinalDamage();
        Entity attacker = null;
        Entity damager = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            damager = byEntity.getDamager();
            attacker = source(damager);
        }
        Optional<ContentId> victimId = victim instanceof LivingEntity ? mobOf(victim) : Optional.empty();
        if (victimId.isPresent() && mobs.containsKey(victimId.get())) {
            SkillState hurt = state(victim);
            // Self-inflicted damage, damage from non-living attackers and zero damage add no
            // threat.
            if (hurt != null && hurt.threat != null && attacker instanceof LivingEntity && attacker != victim
                    && damage > 0)
                hurt.threat.add(attacker.getUniqueId(), damage);
            fire((LivingEntity) victim, victimId.get(), "damaged", attacker, event, damage);
        }
        // Damage with no entity behind it, or from the victim itself, stops here after ~onDamaged.
        if (attacker == null || attacker == victim) return;
        // damage dealt by a skill does not trigger ~onAttack
        if (skillDamage.get()[0]) return;
        // neither do projectiles shot by a skill
        if (damager != null && damager.getPersistentDataContainer()
                .has(skillShotKey, PersistentDataType.BYTE)) return;
        // Only attackers that are custom mobs with a skill set fire ~onAttack.
        Optional<ContentId> attackerId = attacker instanceof LivingEntity ? mobOf(attacker) : Optional.empty();
        if (attackerId.isEmpty() || !mobs.containsKey(attackerId.get())) return;
        LivingEntity body = (LivingEntity) attacker;
        ContentId id = attackerId.get();
        // When the current thread owns the attacker, the trigger runs now with the event.
        // Otherwise it hops to the attacker's scheduler and passes no event, since the event is
        // over by then.
        if (Tasks.owns(body)) fire(body, id, "attack", victim, event, damage);
        else Tasks.on(plugin, body, () -> fire(body, id, "attack", victim, null, damage));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        Entity killer = dead.getKiller();
        // getKiller only knows players
        EntityDamageEvent last = dead.getLastDamageCause();
        if (killer == null && last instanceof EntityDamageByEntityEvent fatal)
            killer = source(fatal.getDamager());
        Optional<ContentId> id = mobOf(dead);
        if (id.isPresent() && mobs.containsKey(id.get())) {
            // Bars are hidden right after the death lines run. The state itself stays until the
            // sweep finds the body gone.
            fire(dead, id.get(), "death", killer, event, 0);
            SkillState gone = states.get(dead.getUniqueId());
            if (gone != null) hideBars(gone);
        }
        // A killer that is not living, or that is the dead entity itself, fires nothing.
        if (!(killer instanceof LivingEntity) || killer == dead) return;
        Optional<ContentId> killerId = mobOf(killer);
        if (killerId.isPresent() && mobs.containsKey(killerId.get())) {
            LivingEntity body = (LivingEntity) killer;
            Entity victim = dead;
            Runnable act = () -> {
                fire(body, killerId.get(), "kill", victim, null, 0);
                // Killing a player fires both kill and playerkill, in that order.
                if (victim instanceof Player) fire(body, killerId.get(), "playerkill", victim, null, 0);
            };
            if (Tasks.owns(body)) act.run(); else Tasks.on(plugin, body, act);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return; // off hand fires the same click
        Entity clicked = event.getRightClicked();
        Optional<ContentId> id = clicked instanceof LivingEntity ? mobOf(clicked) : Optional.empty();
        // The clicking player becomes the trigger entity.
        if (id.isPresent() && mobs.containsKey(id.get()))
            fire((LivingEntity) clicked, id.get(), "interact", event.getPlayer(), event, 0);
    }

    /** Fires a named ~onSignal on another mob, on that mob's own scheduler. */
    void signal(Entity target, String name, LivingEntity from) {
        // The signal name becomes the trigger argument, which fire matches case-insensitively
        // against each line's argument.
        if (!(target instanceof LivingEntity)) return;
        Optional<ContentId> id = mobOf(target);
        if (id.isEmpty() || !mobs.containsKey(id.get())) return;
        LivingEntity body = (LivingEntity) target;
        Runnable act = () -> {
            // Validity is checked again, because the call may run later on the target's scheduler.
            if (body.isValid() && !body.isDead())
                fire(body, id.get(), "signal", name, from, null, 0);
        };
        if (Tasks.owns(body)) act.run();
        else Tasks.on(plugin, body, act);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLaunch(ProjectileLaunchEvent event) {
        // The mob's target is read at launch, before any hop to another scheduler, and becomes the
        // trigger entity.
        Projectile shot = event.getEntity();
        // projectiles shot by skills do not count as shots
        if (!(shot.getShooter() instanceof LivingEntity) || shot.getPersistentDataContainer()
                .has(skillShotKey, PersistentDataType.BYTE)) return;
        LivingEntity shooter = (LivingEntity) shot.getShooter();
        Optional<ContentId> id = mobOf(shooter);
        if (id.isEmpty() || !mobs.containsKey(id.get())) return;
        Entity target = shooter instanceof Mob ? ((Mob) shooter).getTarget() : null;
        Runnable act = () -> fire(shooter, id.get(), "shoot", target, null, 0);
        if (Tasks.owns(shooter)) act.run();
        else Tasks.on(plugin, shooter, act); // on the shooter's own scheduler
    }

    /** Fires ~onProjectileHit when a mob's shot hits something. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent event) {
        Projectile shot = event.getEntity();
        if (!(shot.getShooter() instanceof LivingEntity) || shot.getPersistentDataContainer()
                .has(skillShotKey, PersistentDataType.BYTE)) return;
        LivingEntity shooter = (LivingEntity) shot.getShooter();
        Optional<ContentId> id = mobOf(shooter);
        if (id.isEmpty() || !mobs.containsKey(id.get())) return;
        // getHitEntity is null when a block was hit, so such lines run with no trigger entity.
        projectileHit(shooter, id.get(), event.getHitEntity());
    }

    // runs on the shooter's own scheduler
    void projectileHit(LivingEntity shooter, ContentId id, Entity hit) {
        Runnable act = () -> {
            // The shooter is checked again, since the trigger may run after a scheduler hop.
            if (shooter.isValid() && !shooter.isDead())
                fire(shooter, id, "projectilehit", hit, null, 0);
        };
        if (Tasks.owns(shooter)) act.run();
        else Tasks.on(plugin, shooter, act);
    }

    // ===== MobSkills =====

    @Override
    public void registerMechanic(String name, SkillMechanic mechanic, String... aliases) {
        // Null names or mechanics are ignored. The wrapper casts once per target, so an empty
        // target list runs nothing.
        if (name == null || mechanic == null) return;
        registry.mechanic((context, line, targets) -> {
            for (Object target : targets)
                mechanic.cast(new SkillCastImpl(this, context, line.args, target));
        }, name, aliases);
    }

    @Override
    public void registerCondition(String name, SkillCondition condition, String... aliases) {
        if (name == null || condition == null) return;
        // Null names or conditions are ignored.
        registry.condition(condition::test, name, aliases);
    }

    @Override
    public void registerTargeter(String name, SkillTargeter targeter, String... aliases) {
        if (name == null || targeter == null) return;
        // Entities come first and locations after them, in one list.
        registry.targeter(cast -> {
            List<Object> out = new ArrayList<>(targeter.entities(cast));
            out.addAll(targeter.locations(cast));
            return out;
        }, name, aliases);
    }

    @Override
    public Collection<ContentId> skills() {
        // Returns a sorted, unmodifiable snapshot of the metaskill ids loaded at call time.
        List<ContentId> ids = new ArrayList<>(metaskills.keySet());
        ids.sort(ContentId::compareTo);
        return List.copyOf(ids);
    }

    @Override
    public boolean cast(Entity caster, String skill, Entity target) {
        // Only custom mobs can cast. A null target makes the caster the sole target and leaves the
        // trigger entity empty.
        if (!(caster instanceof LivingEntity)) return false;
        Optional<ContentId> id = mobOf(caster);
        SkillState state = state(caster);
        if (id.isEmpty() || state == null) return false;
        SkillContext.Run run = new SkillContext.Run(null, generation, false, null, 0);
        SkillContext context = new SkillContext((LivingEntity) caster, id.get(), state, target, "api", run);
        context.power = host.levelPower(caster);
        context.depth = -1; // an outside call has no calling skill
        return cast(context, skill, List.of(target != null ? target : caster));
    }

    @Override
    public Optional<String> stance(Entity mob) {
        // A null or empty stance gives an empty Optional.
        String stance = stanceOf(mob);
        return stance == null || stance.isEmpty() ? Optional.empty() : Optional.of(stance);
    }

    @Override
    public void stance(Entity mob, String stance) {
        SkillState state = state(mob);
        // A null or blank stance clears it, and any other value is trimmed. An entity that is not
        // a custom mob is ignored.
        if (state != null) state.stance = stance == null || stance.isBlank() ? null : stance.trim();
    }

    public String vocabulary() {
        // Reports only the count of registered mechanic names.
        return registry.mechanics() + " mechanic names";
    }

    Set<ContentId> mobsWithSkills() {
        // Returns a copy of the current skill set's keys, so later reloads do not change it.
        return new HashSet<>(mobs.keySet());
    }

}
