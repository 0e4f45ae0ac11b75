/*
 * Keeps a registry of fixed-point spawners that merges ones parsed from content pack definitions
 * with ones read from and written to a YAML file in the data folder, and runs one repeating task
 * per spawner. parse and read turn loose key/value bodies into Spawner objects. replace installs
 * them while carrying over live mob tracking, and create, set and remove edit only the file-backed
 * ones. Once start has run, each timer calls tick, which adopts tagged mobs once, prunes dead
 * ones, leashes strays and spawns batches through CustomEntities when warmup, cooldown and the cap
 * allow. The started flag decides whether edits also reschedule timers.
 */
package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.version.Vanilla;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Spawners: each one periodically spawns a {@link CustomEntities} creature at a fixed point.
 *
 * <p>Declared by content packs or saved in {@code spawners.yml} of the plugin's data
 * folder (written by {@link #create}, {@link #set} and {@link #remove}). One timer per
 * spawner, every second. Spawned mobs carry a persistent data tag, so on its first tick
 * a spawner scans for its own mobs in range and adopts them.</p>
 *
 * <p>A spawner only ticks while its chunk is loaded, and only spawns while a
 * non-spectator player is within {@code activation-range} (0 for anywhere in the world).</p>
 */
public final class Spawners {

    /**
     * Twenty ticks is one second at the normal server rate; startTimer passes it to Tasks.atTimer
     * for both timing arguments.
     */
    static final long PERIOD = 20L;                 // ticks between spawn checks
    /**
     * Upper clamp for max-mobs and mobs-per-spawn in read, so a value of 500 in a definition
     * becomes 64.
     */
    static final int MAX_MOBS = 64;

    /** One spawner. */
    public static final class Spawner {
        /**
         * Registry key; create, get, remove and set lower-case the id they are given, while ids
         * from pack definitions and YAML keys are used as read.
         */
        public final String id;
        /**
         * Free text; tick lower-cases and parses it as a ContentId on every spawn attempt, so an
         * unknown mob only shows up at run time.
         */
        public String mob;
        /**
         * Resolved through Bukkit by location(); a world that is not loaded makes startTimer log a
         * warning and skip the spawner.
         */
        public String world;
        public double x, y, z;
        public double cooldown = 10.0;              // seconds between spawns
        public double warmup = 0.0;                 // seconds of activity before spawning
        public int maxMobs = 1;                     // cap of live mobs from this spawner
        public int perSpawn = 1;                    // mobs spawned per step (up to cap)
        public double radius = 0.0;                 // blocks from the point to spawn within
        public double activationRange = 32.0;       // player range for it to run (0 = always)
        public double leashRange = 0.0;             // blocks from here before a mob is leashed home (0 = off)
        public boolean healOnLeash = false;         // heal a leashed mob as it is recalled
        public int level = 0;                       // mob level
        /**
         * Only saved spawners are written by save and accepted by set and remove; in replace a
         * saved spawner overrides a pack one with the same id.
         */
        public final boolean saved;                 // owned by spawners.yml, not by a pack
        /**
         * Used as the diagnostic source and shown in set's refusal message for pack spawners.
         */
        final String origin;

        /**
         * UUIDs counted against maxMobs, including mobs last seen in chunks that are now unloaded.
         */
        final Set<UUID> mobs = ConcurrentHashMap.newKeySet();
        /** Where each mob was last seen, so that one in an unloaded chunk still counts. */
        final Map<UUID, Location> seen = new ConcurrentHashMap<>();
        /**
         * Zero at construction, so a new object may spawn as soon as warmup has passed.
         */
        long nextSpawn;                             // world time of the next allowed spawn
        /**
         * Game time when a player first came in range, or -1 while none is; reset whenever the
         * range check fails, so warmup restarts each time players return.
         */
        long activeSince = -1;
        /**
         * Set on the first tick that finds the chunk loaded, so the adoption scan runs once per
         * Spawner object; replace and set copy it to the replacing object.
         */
        boolean scanned;

        Spawner(final String id, final boolean saved, final String origin) {
            this.id = id;
            this.saved = saved;
            this.origin = origin;
        }

        /** Number of this spawner's living mobs (as last seen). */
        public int alive() {
            // Only as current as the last tick that pruned the set.
            return this.mobs.size();
        }

        /**
         * Builds a new Location on each call, or null when no world of that name is loaded.
         */
        Location location() {
            final World world = Bukkit.getWorld(this.world);
            return world == null ? null : new Location(world, this.x, this.y, this.z);
        }

        @Override
        public String toString() {
            // Coordinates are floored, so x -0.5 prints as -1 rather than 0.
            return this.id + " (" + this.mob + " at " + this.world + " "
                + (int) Math.floor(this.x) + " " + (int) Math.floor(this.y) + " " + (int) Math.floor(this.z) + ")";
        }
    }

    /** Spawners parsed from content, with their diagnostics. */
    public static final class Result {
        /**
         * replace installs this map directly as fromContent.
         */
        final Map<String, Spawner> spawners;
        private final List<Diagnostic> diagnostics;

        Result(final Map<String, Spawner> spawners, final List<Diagnostic> diagnostics) {
            // Map.copyOf rejects null keys and values, and its iteration order is unspecified, so
            // the parse order of pack spawners is not kept.
            this.spawners = Map.copyOf(spawners);
            this.diagnostics = List.copyOf(diagnostics);
        }

        public List<Diagnostic> diagnostics() {
            return this.diagnostics;
        }

        public int size() {
            return this.spawners.size();
        }
    }

    private final Plugin plugin;
    private final CustomEntities creatures;
    /**
     * Stamped on each spawned mob with the spawner id as a string; the first-tick scan matches
     * entities by it.
     */
    private final NamespacedKey spawnerKey;
    private final File file;
    /**
     * Every live spawner, pack and saved, by id; replace rebuilds it and create, set and remove
     * edit single entries.
     */
    private final Map<String, Spawner> all = new ConcurrentHashMap<>();
    /**
     * Last pack result, kept so replace can layer the file's spawners over it.
     */
    private volatile Map<String, Spawner> fromContent = Map.of();
    /**
     * Repeating-task handle per spawner id, used to cancel that spawner's timer.
     */
    private final Map<String, Tasks.Handle> timers = new ConcurrentHashMap<>();
    /**
     * True between start and stop; while false, edits change the registry and the file but
     * schedule nothing.
     */
    private volatile boolean started;

    public Spawners(final Plugin plugin, final CustomEntities creatures) {
        this.plugin = plugin;
        this.creatures = creatures;
        // The key is namespaced to this plugin, so a tag named spawner from another namespace does
        // not match.
        this.spawnerKey = new NamespacedKey(plugin, "spawner");
        this.file = new File(plugin.getDataFolder(), "spawners.yml");
    }

    // ----- parsing ---------------------------------------------------------

    public static Result parse(final LoadReport loaded) {
        // A later definition with the same id overwrites an earlier one here.
        final Map<String, Spawner> out = new LinkedHashMap<>();
        final List<Diagnostic> diagnostics = new ArrayList<>();
        // A null report yields an empty result, which replace treats as no pack spawners.
        if (loaded != null) {
            for (final ContentDefinition definition : loaded.definitions(ContentKind.SPAWNER)) {
                // Pack spawners are read with saved false, so the command methods refuse to change
                // them.
                read(definition.id().toString(), definition.body().values(), false, definition.origin(), diagnostics)
                    .ifPresent(spawner -> out.put(spawner.id, spawner));
            }
        }
        return new Result(out, diagnostics);
    }

    /** Parse one spawner body; keys ignore case, dashes and underscores. */
    static Optional<Spawner> read(final String id, final Map<String, Object> body,
                                  final boolean saved, final String origin, final List<Diagnostic> diagnostics) {
        // Max-Mobs, max_mobs and maxmobs all become maxmobs; if two spellings are present,
        // whichever the body iterates last wins.
        final Map<String, Object> keys = new HashMap<>();
        body.forEach((key, value) -> keys.put(
            key.toLowerCase(Locale.ROOT).replace("-", "").replace("_", ""), value));

        final Spawner spawner = new Spawner(id, saved, origin);
        // Aliases are tried in the order mob, mobname, type; a present mob key with a null value
        // still ends the search and fails the check below.
        final Object mob = keys.containsKey("mob") ? keys.get("mob")
            : keys.containsKey("mobname") ? keys.get("mobname") : keys.get("type");
        if (mob == null || mob.toString().isBlank()) {
            diagnostics.add(Diagnostic.warning(origin, id, "A spawner needs mob: <id>."));
            return Optional.empty();
        }
        // Trimmed so that surrounding spaces do not reach ContentId.parse.
        spawner.mob = mob.toString().trim();

        final Object location = keys.get("location");
        if (location instanceof Map<?, ?>) {
            // Nested form; a missing coordinate becomes NaN and a missing world stays null, both
            // rejected below.
            final DefinitionNode at = DefinitionNode.of((Map) location);
            spawner.world = at.string("world").orElse(null);
            spawner.x = at.decimal("x").orElse(Double.NaN);
            spawner.y = at.decimal("y").orElse(Double.NaN);
            spawner.z = at.decimal("z").orElse(Double.NaN);
        } else if (location != null) {
            // Splits on commas and whitespace, so world,1,64,-3 and world 1 64 -3 both give four
            // parts; any other count leaves world null and is rejected below.
            final String[] parts = location.toString().split("[,\\s]+");
            if (parts.length == 4) {
                spawner.world = parts[0];
                spawner.x = parse(parts[1]);
                spawner.y = parse(parts[2]);
                spawner.z = parse(parts[3]);
            }
        } else {
            // Flat form: a missing x becomes the text null, which parse turns into NaN.
            spawner.world = keys.get("world") == null ? null : keys.get("world").toString();
            spawner.x = parse(String.valueOf(keys.get("x")));
            spawner.y = parse(String.valueOf(keys.get("y")));
            spawner.z = parse(String.valueOf(keys.get("z")));
        }
        // The world name is not checked against loaded worlds here; startTimer does that.
        if (spawner.world == null || Double.isNaN(spawner.x) || Double.isNaN(spawner.y) || Double.isNaN(spawner.z)) {
            diagnostics.add(Diagnostic.warning(origin, id,
                "A spawner needs location: world,x,y,z (or location: {world, x, y, z}).")
            );
            return Optional.empty();
        }

        // Cooldown is clamped to 0 through one day in seconds: 5 stays 5.0, -3 becomes 0.0, and a
        // non-number falls back to 10.0.
        spawner.cooldown = number(keys.get("cooldown"), 10.0, 0.0, 86400.0);
        spawner.warmup = number(keys.get("warmup"), 0.0, 0.0, 86400.0);
        // The cast truncates after clamping, so max-mobs 2.9 gives 2.
        spawner.maxMobs = (int) number(keys.get("maxmobs"), 1.0, 1.0, MAX_MOBS);
        spawner.perSpawn = (int) number(
            keys.containsKey("mobsperspawn") ? keys.get("mobsperspawn") : keys.get("amount"), 1.0, 1.0, MAX_MOBS);
        spawner.radius = number(
            keys.containsKey("radius") ? keys.get("radius") : keys.get("spawnradius"), 0.0, 0.0, 64.0);
        spawner.activationRange = number(keys.get("activationrange"), 32.0, 0.0, 256.0);
        spawner.leashRange = number(keys.get("leashrange"), 0.0, 0.0, 256.0);
        // Boolean.parseBoolean accepts only true, ignoring case; yes or 1 count as false.
        spawner.healOnLeash = Boolean.parseBoolean(String.valueOf(keys.getOrDefault("healonleash", "false")));
        spawner.level = (int) number(
            keys.containsKey("level") ? keys.get("level") : keys.get("moblevel"), 0.0, 0.0, 1000.0);
        return Optional.of(spawner);
    }

    /**
     * Any runtime exception from trimming or parsing maps to NaN, which callers treat as absent;
     * Infinity parses and is later clamped by number to its upper bound.
     */
    private static double parse(final String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (final RuntimeException exception) {
            return Double.NaN;
        }
    }

    /**
     * Returns the default for null or unparseable input, otherwise clamps into low..high;
     * leashrange 300 gives 256.
     */
    private static double number(final Object raw, final double otherwise, final double low, final double high) {
        if (raw == null) {
            return otherwise;
        }
        final double value = parse(raw.toString());
        return Double.isNaN(value) ? otherwise : Math.max(low, Math.min(high, value));
    }

    /** Install pack spawners next to the saved ones; running mobs are adopted. */
    public void replace(final Result loaded) {
        // The file is reread on every replace, so hand edits to it are picked up here.
        this.fromContent = loaded.spawners;
        final Map<String, Spawner> next = new LinkedHashMap<>(this.fromContent);
        next.putAll(readSaved());                               // saved ones win id collisions
        for (final Spawner spawner : next.values()) {
            // Live state moves by id, so a spawner whose mob or point changed keeps counting the
            // mobs tracked by its old object.
            final Spawner old = this.all.get(spawner.id);
            if (old != null) {                                  // keep the live state
                spawner.mobs.addAll(old.mobs);
                spawner.seen.putAll(old.seen);
                spawner.nextSpawn = old.nextSpawn;
                spawner.scanned = old.scanned;
            }
        }
        // A spawner missing from both sources is dropped here, and its mobs stop being tracked.
        this.all.clear();
        this.all.putAll(next);
        // Each timer closure holds its own Spawner object, so timers are rescheduled to run the
        // new objects.
        if (this.started) {
            restartTimers();
        }
    }

    // ----- spawners.yml storage -------------------------------------------

    private Map<String, Spawner> readSaved() {
        final Map<String, Spawner> out = new LinkedHashMap<>();
        // No file means no saved spawners; the first save creates it.
        if (!this.file.isFile()) {
            return out;
        }
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.file);
        final List<Diagnostic> problems = new ArrayList<>();
        // Each top-level key is a spawner id; keys whose value is not a section are skipped
        // without a warning.
        for (final String key : yaml.getKeys(false)) {
            final ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section != null) {
                read(key, section.getValues(false), true, "spawners.yml", problems)
                    .ifPresent(spawner -> out.put(spawner.id, spawner));
            }
        }
        // These diagnostics go to the plugin log rather than a load report.
        for (final Diagnostic problem : problems) {
            this.plugin.getLogger().warning("spawners.yml: " + problem.message());
        }
        return out;
    }

    /**
     * Rewrites the whole file from the registry, so pack spawners are never written, and file
     * entries that read rejected, plus any YAML comments, do not survive.
     */
    private void save() {
        final YamlConfiguration yaml = new YamlConfiguration();
        for (final Spawner spawner : this.all.values()) {
            if (!spawner.saved) {
                continue;
            }
            final ConfigurationSection section = yaml.createSection(spawner.id);
            section.set("mob", spawner.mob);
            // The comma form that read parses back, for example world,10.5,64.0,-3.5.
            section.set("location", spawner.world + "," + spawner.x + "," + spawner.y + "," + spawner.z);
            section.set("cooldown", spawner.cooldown);
            section.set("warmup", spawner.warmup);
            section.set("max-mobs", spawner.maxMobs);
            section.set("mobs-per-spawn", spawner.perSpawn);
            section.set("radius", spawner.radius);
            section.set("activation-range", spawner.activationRange);
            section.set("leash-range", spawner.leashRange);
            section.set("heal-on-leash", spawner.healOnLeash);
            section.set("level", spawner.level);
        }
        try {
            // Creates the data folder if needed before writing the file.
            this.plugin.getDataFolder().mkdirs();
            yaml.save(this.file);
        } catch (final IOException exception) {
            this.plugin.getLogger().warning("Could not save spawners.yml: " + exception.getMessage());
        }
    }

    // ----- commands --------------------------------------------------------

    public Map<String, Spawner> all() {
        // A snapshot map; the Spawner objects in it are the live ones.
        return Map.copyOf(this.all);
    }

    public Optional<Spawner> get(final String id) {
        return Optional.ofNullable(this.all.get(id.toLowerCase(Locale.ROOT)));
    }

    /** Add a saved spawner; false if the id is taken or the location has no world. */
    public boolean create(final String id, final String mob, final Location at) {
        // Camp and camp name the same spawner.
        final String key = id.toLowerCase(Locale.ROOT);
        if (this.all.containsKey(key) || at.getWorld() == null) {
            return false;
        }
        final Spawner spawner = new Spawner(key, true, "spawners.yml");
        spawner.mob = mob;
        spawner.world = at.getWorld().getName();
        // Centres the point on the block: standing at 10.7, 64.2, -3.1 gives 10.5, 64.0, -3.5,
        // since getBlockZ floors -3.1 to -4.
        spawner.x = at.getBlockX() + 0.5;
        spawner.y = at.getBlockY();
        spawner.z = at.getBlockZ() + 0.5;
        // Other settings keep the field defaults until changed with set.
        this.all.put(key, spawner);
        save();
        if (this.started) {
            startTimer(spawner);
        }
        return true;
    }

    /** Remove a saved spawner (pack spawners stand). */
    public boolean remove(final String id) {
        final Spawner spawner = this.all.get(id.toLowerCase(Locale.ROOT));
        if (spawner == null || !spawner.saved) {
            return false;
        }
        // Mobs it spawned stay in the world; only the registry entry, the timer and the file entry
        // go.
        this.all.remove(spawner.id);
        final Tasks.Handle timer = this.timers.remove(spawner.id);
        if (timer != null) {
            timer.cancel();
        }
        save();
        return true;
    }

    /** Change one setting on a saved spawner; returns a problem, null on success. */
    public String set(final String id, final String key, final String value) {
        final Spawner spawner = this.all.get(id.toLowerCase(Locale.ROOT));
        if (spawner == null) {
            return "No spawner " + id + ".";
        }
        if (!spawner.saved) {
            return id + " is a content pack's (" + spawner.origin + "); edit that file instead.";
        }
        // Rebuilds the current settings in the file's key form, swaps in the new value and
        // reparses, so the same validation and clamping as loading apply.
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("mob", spawner.mob);
        values.put("location", spawner.world + "," + spawner.x + "," + spawner.y + "," + spawner.z);
        values.put("cooldown", spawner.cooldown);
        values.put("warmup", spawner.warmup);
        values.put("max-mobs", spawner.maxMobs);
        values.put("mobs-per-spawn", spawner.perSpawn);
        values.put("radius", spawner.radius);
        values.put("activation-range", spawner.activationRange);
        values.put("leash-range", spawner.leashRange);
        values.put("heal-on-leash", spawner.healOnLeash);
        values.put("level", spawner.level);
        // Underscores become dashes, so max_mobs matches max-mobs; location is not accepted even
        // though it is in the map.
        final String normal = key.toLowerCase(Locale.ROOT).replace("_", "-");
        if (!values.containsKey(normal) || normal.equals("location")) {
            return "Settings: mob, cooldown, warmup, max-mobs, mobs-per-spawn, radius, "
                + "activation-range, leash-range, heal-on-leash, level.";
        }
        // The value stays a string; read parses it as it parses file text.
        values.put(normal, value);
        final List<Diagnostic> problems = new ArrayList<>();
        final Optional<Spawner> changed = read(spawner.id, values, true, "spawners.yml", problems);
        if (changed.isEmpty()) {
            // Numbers are clamped rather than rejected, so the likely failure here is a blank mob.
            return problems.isEmpty() ? "That did not take." : problems.get(0).message();
        }
        // The replacement object starts with nextSpawn 0 and activeSince -1, so the cooldown
        // resets and warmup runs again.
        changed.get().mobs.addAll(spawner.mobs);
        changed.get().seen.putAll(spawner.seen);
        changed.get().scanned = spawner.scanned;
        this.all.put(spawner.id, changed.get());
        save();
        if (this.started) {
            // The old timer is cancelled before the new one starts ticking the replacement object.
            final Tasks.Handle timer = this.timers.remove(spawner.id);
            if (timer != null) {
                timer.cancel();
            }
            startTimer(changed.get());
        }
        return null;
    }

    // ----- timers ----------------------------------------------------------

    public void start() {
        // Set before scheduling so later create, set and replace calls also schedule.
        this.started = true;
        restartTimers();
    }

    public void stop() {
        this.started = false;
        for (final Tasks.Handle timer : this.timers.values()) {
            timer.cancel();
        }
        this.timers.clear();
    }

    /**
     * Cancels and clears every handle, then schedules one timer per registered spawner.
     */
    private void restartTimers() {
        for (final Tasks.Handle timer : this.timers.values()) {
            timer.cancel();
        }
        this.timers.clear();
        for (final Spawner spawner : this.all.values()) {
            startTimer(spawner);
        }
    }

    /**
     * The Location is resolved once and captured by the timer, so the world is not looked up again
     * until the next reschedule.
     */
    private void startTimer(final Spawner spawner) {
        final Location at = spawner.location();
        if (at == null) {
            this.plugin.getLogger().warning("Spawner " + spawner.id + ": no world called " + spawner.world + ".");
            return;
        }
        this.timers.put(spawner.id,
            Tasks.atTimer(this.plugin, at, () -> tick(spawner, at), PERIOD, PERIOD));
    }

    private void tick(final Spawner spawner, final Location at) {
        final World world = at.getWorld();
        // A right shift by 4 turns a block coordinate into a chunk coordinate: block 31 is chunk 1
        // and block -1 is chunk -1.
        if (world == null || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            return;                                                 // unloaded: nothing runs
        }
        if (!spawner.scanned) {
            spawner.scanned = true;                                 // adopt this spawner's live mobs
            // The scan half-size is at least 16 and covers the leash range or the spawn radius
            // plus 8; radius 20 and leash 0 give 28.
            final double reach = Math.max(16.0,
                Math.max(spawner.leashRange, spawner.radius + 8.0));
            for (final Entity entity : world.getNearbyEntities(at, reach, reach, reach)) {
                // Only entities tagged with exactly this spawner's id are adopted.
                if (spawner.id.equals(entity.getPersistentDataContainer()
                    .get(this.spawnerKey, PersistentDataType.STRING))) {
                    spawner.mobs.add(entity.getUniqueId());
                }
            }
        }
        // Ids whose entity is dead or gone from a loaded chunk are dropped, which frees room under
        // max-mobs. A mob last seen in a chunk that is now unloaded cannot be found, but still counts.
        spawner.mobs.removeIf(id -> {
            final Entity found = Bukkit.getEntity(id);
            if (found != null && found.isValid() && !found.isDead()) {
                spawner.seen.put(id, found.getLocation());
                return false;
            }
            // An entity Bukkit still returns but that is invalid or dead gets no last location, so
            // it is dropped at once.
            final Location last = found == null ? spawner.seen.get(id) : null;
            final boolean gone = last == null || last.getWorld().isChunkLoaded(last.getBlockX() >> 4, last.getBlockZ() >> 4);
            if (gone) spawner.seen.remove(id);
            return gone;
        });
        if (spawner.leashRange > 0) { // leash wanderers home
            for (final UUID id : spawner.mobs) {
                final Entity entity = Bukkit.getEntity(id);
                if (entity instanceof LivingEntity) {
                    // The recall runs in a separate task that Tasks.on schedules for the entity,
                    // not inside this timer.
                    Tasks.on(this.plugin, entity, () -> leash((LivingEntity) entity, spawner, at));
                }
            }
        }
        // Warmup and cooldown are measured in world game time.
        final long now = world.getGameTime();
        if (!playerNear(at, spawner.activationRange)) {
            spawner.activeSince = -1;
            return;
        }
        if (spawner.activeSince < 0) {
            spawner.activeSince = now;
        }
        // Warmup seconds times 20: warmup 2.5 means 50 ticks must pass since activeSince; warmup 0
        // allows a spawn on the first active tick.
        if (now - spawner.activeSince < Math.round(spawner.warmup * 20.0)) {
            return;                                             // still warming up
        }
        // Also stops at the cap, which still counts mobs in unloaded chunks.
        if (now < spawner.nextSpawn || spawner.mobs.size() >= spawner.maxMobs) {
            return;
        }
        final Optional<ContentId> id = ContentId.parse(spawner.mob.toLowerCase(Locale.ROOT));
        if (id.isEmpty() || this.creatures.info(id.get()).isEmpty()) {
            if (spawner.nextSpawn >= 0) {                       // unknown mob: warn and retry in a minute
                this.plugin.getLogger().warning("Spawner " + spawner.id + ": no custom mob " + spawner.mob + ".");
            }
            // 1200 ticks is one minute; the timer keeps running each second but returns at the
            // nextSpawn check until then.
            spawner.nextSpawn = now + 1200;
            return;
        }
        // Fills only up to the cap: perSpawn 3, maxMobs 5 and 4 alive gives a batch of 1.
        final int batch = Math.min(spawner.perSpawn, spawner.maxMobs - spawner.mobs.size());
        for (int i = 0; i < batch; i++) {
            final Location place = spawner.radius > 0 ? scatter(at, spawner.radius) : at.clone();
            if (place == null) {
                continue;
            }
            // Random facing from 0 to 360 degrees.
            place.setYaw(ThreadLocalRandom.current().nextFloat() * 360f);
            // If creatures.spawn yields nothing, that slot stays free and nothing is tagged.
            this.creatures.spawn(place, id.get(), spawner.level).ifPresent(mob -> {
                // This tag is what a later Spawner object's first-tick scan matches on.
                mob.getPersistentDataContainer().set(this.spawnerKey, PersistentDataType.STRING, spawner.id);
                spawner.mobs.add(mob.getUniqueId());
                spawner.seen.put(mob.getUniqueId(), mob.getLocation());
            });
        }
        // The cooldown runs from this attempt even if some spawns failed; at least one tick, so
        // cooldown 0 gives now + 1.
        spawner.nextSpawn = now + Math.max(1, Math.round(spawner.cooldown * 20.0));
    }

    /** Leash a wanderer home: deaggro, optionally heal, recall any riders with it. */
    private void leash(final LivingEntity mob, final Spawner spawner, final Location home) {
        if (!mob.isValid() || mob.isDead()) {
            return;
        }
        final Location at = mob.getLocation();
        // Worlds are compared by reference; a mob in another world fails this test and is
        // recalled.
        if (at.getWorld() == home.getWorld()
            && at.distanceSquared(home) <= spawner.leashRange * spawner.leashRange) {
            return;
        }
        if (mob instanceof Mob) {
            ((Mob) mob).setTarget(null);
        }
        if (spawner.healOnLeash) {
            final double max = maxHealth(mob);
            // Adds up to 1000 health but never above the maximum or below 1: 5 of 40 becomes 40.
            mob.setHealth(Math.max(1.0, Math.min(mob.getHealth() + 1000.0, max)));
        }
        final Location back = home.clone();
        // The mob keeps its current facing at the home point.
        back.setYaw(at.getYaw());
        relocate(this.plugin, mob, back);
    }

    /** Move a mob and its passengers: riders are dismounted first and re-seated once both have moved. */
    static void relocate(final Plugin plugin, final LivingEntity mob, final Location to) {
        // Passengers are copied first so that dismounting does not change the list being looped
        // over.
        final List<Entity> riders = new ArrayList<>(mob.getPassengers());
        for (final Entity rider : riders) {
            mob.removePassenger(rider);
        }
        // The mob teleports first; only after that completes, in a task on the mob, are riders
        // moved one by one and re-seated.
        Tasks.teleport(mob, to).thenAccept(moved ->
            Tasks.on(plugin, mob, () -> {
                for (final Entity rider : riders) {
                    if (!rider.isValid()) {
                        continue;
                    }
                    Tasks.teleport(rider, to).thenAccept(done ->
                        Tasks.on(plugin, mob, () -> {
                            // Either one may have died or been unloaded while its teleport was
                            // pending.
                            if (rider.isValid() && mob.isValid()) {
                                mob.addPassenger(rider);
                            }
                        }));
                }
            }));
    }

    private static double maxHealth(final LivingEntity body) {
        // Falls back to 20 when no max-health attribute is resolved or the mob has none.
        final Attribute max = Vanilla.maxHealth().orElse(null);
        final AttributeInstance instance = max == null ? null : body.getAttribute(max);
        return instance == null ? 20.0 : instance.getValue();
    }

    private static boolean playerNear(final Location at, final double range) {
        final World world = at.getWorld();
        if (world == null) {
            return false;
        }
        for (final Player player : world.getPlayers()) {
            if (player.getGameMode()
                == GameMode.SPECTATOR) {
                continue;
            }
            // A range of 0 or below counts any non-spectator in the same world; range 32 compares
            // squared distance with 1024.
            if ((range <= 0 || player.getLocation().distanceSquared(at) <= range * range)) {
                return true;
            }
        }
        return false;
    }

    /** A standable spot in a loaded, owned chunk within {@code radius}; the point itself if none is found. */
    private static Location scatter(final Location at, final double radius) {
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // Up to 8 random tries before falling back to the point itself.
        for (int attempt = 0; attempt < 8; attempt++) {
            final double angle = random.nextDouble() * Math.PI * 2;
            // The square root of a uniform number spreads tries evenly over the disc's area
            // instead of bunching them at the centre.
            final double r = Math.sqrt(random.nextDouble()) * radius;
            final Location tried = at.clone().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
            // Points that Tasks.owns rejects, or whose chunk is unloaded, are skipped before any
            // block is read.
            if (!Tasks.owns(tried) || !tried.getWorld().isChunkLoaded(
                tried.getBlockX() >> 4, tried.getBlockZ() >> 4)) {
                continue;
            }
            // Searches from 2 above to 3 below the tried height for passable feet and head blocks
            // over a solid one.
            for (int dy = 2; dy >= -3; dy--) {
                final Block feet = tried.getBlock().getRelative(0, dy, 0);
                if (feet.isPassable() && feet.getRelative(0, 1, 0).isPassable()
                    && feet.getRelative(0, -1, 0).getType().isSolid()) {
                    // Centres the result on the chosen block.
                    return feet.getLocation().add(0.5, 0, 0.5);
                }
            }
        }
        // A copy of the spawner point, so the caller may set its yaw without changing the
        // original.
        return at.clone();
    }
}
