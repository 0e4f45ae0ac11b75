package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Vehicle;
import ai.resourcepack.engine.api.Vfx;
import ai.resourcepack.engine.api.VfxInfo;
import ai.resourcepack.engine.api.VfxOptions;
import ai.resourcepack.engine.api.VfxPlay;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;
import ai.resourcepack.engine.libs.dialogruntime.DialogConditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The VFX runtime - every play on the server, and the {@link Vfx} service itself.
 *
 * <p>One global timer drives every play; each sprite is an item display marked
 * with a scoreboard tag; per-viewer scope is handled via visibility. The total
 * number of live sprites is capped by {@code maxSprites}.
 */
public final class VfxRuntime implements Vfx {

    /** The scoreboard tag marking a VFX display, and the one orphan sweeps remove. */
    public static final String TAG = "rpengine_vfx";

    /** The default cap on live sprites across all plays. */
    public static final int DEFAULT_MAX_SPRITES = 4000;

    /** The classic hearing radius, in blocks. */
    private static final double HEARING = 64.0;

    /** The identity right rotation used in every transformation. */
    private static final Quaternionf NONE = new Quaternionf();

    private final Plugin plugin;
    private final VfxCatalogue catalogue;
    private final boolean supported;

    private final BiPredicate<Player, ContentId> holds;
    private final BiFunction<Player, String, Optional<String>> lookup;

    /**
     * Copy-on-write, because the timer iterates this list while plays are added and removed from
     * region threads.
     */
    private final List<Play> playing = new CopyOnWriteArrayList<>();
    /** Item stacks cached by "model#level"; every use gets a clone. */
    private final Map<String, ItemStack> items = new ConcurrentHashMap<>();
    /** Dispatches each play's tick to the region that owns it. */
    private final Regions.Fanout<Play> each;

    private Tasks.Handle task;
    /**
     * Volatile, so the timer sees a cap set from another thread.
     */
    private volatile int maxSprites = DEFAULT_MAX_SPRITES;

    public VfxRuntime(Plugin plugin, VfxCatalogue catalogue, boolean supported,
                      BiPredicate<Player, ContentId> holds, BiFunction<Player, String, Optional<String>> lookup) {
        this.plugin = plugin;
        this.each = new Regions.Fanout<>(plugin);
        this.catalogue = catalogue;
        this.supported = supported;
        this.holds = holds;
        this.lookup = lookup;
    }

    public void maxSprites(int max) { this.maxSprites = Math.max(0, max); }

    public int maxSprites() { return maxSprites; }

    public boolean supported() { return supported; }

    public void start() {
        // Calling start twice, or on an unsupported server, does nothing.
        if (!supported || task != null) return;
        // Tagged item displays in loaded regions are removed before the timer starts, so none left
        // from an earlier run remain.
        Regions.loaded(plugin, ItemDisplay.class, e -> { if (e.getScoreboardTags().contains(TAG)) e.remove(); });
        task = Tasks.globalTimer(plugin, this::tick, 1L, 1L);
    }

    public void stop() {
        // Plays end asynchronously through endSoon, so sprites may outlive this call briefly.
        stopAll();
        if (task != null) { task.cancel(); task = null; }
    }

    // ---- the timer ------------------------------------------------------

    private void tick() {
        if (playing.isEmpty()) return;
        // Advance first. Following plays tick on the region of the entity they
        // follow, the rest on the region of their origin.
        for (Play play : playing) {
            Entity follow = play.options.follow();
            if (follow != null) each.on(play, follow, this::tickOne);
            else each.at(play, play.origin, this::tickOne);
        }
        // Then clamp: end the oldest plays first until the live sprite count
        // is back under the cap. The newest play is never ended here.
        int max = maxSprites;
        // A cap of zero means no clamp at all, since maxSprites never goes below zero.
        if (max <= 0) return;
        int alive = 0;
        for (Play play : playing) alive += play.live.size();
        List<Play> oldestFirst = new ArrayList<>(playing);
        // The loop stops one short of the last element, so the newest play always survives the
        // clamp. Example: with a cap of 4000 and plays of 3000, 2000 and 500 sprites, alive starts
        // at 5500, the first play is ended and alive drops to 2500.
        for (int i = 0; alive > max && i < oldestFirst.size() - 1; i++) {
            Play oldest = oldestFirst.get(i);
            alive -= oldest.live.size();
            // endSoon runs later on the owning thread, so an ended play may still be counted on
            // the next tick.
            oldest.endSoon();
        }
    }

    /** Advance one play by a tick, ending it when it is over or throws. */
    private void tickOne(Play play) {
        try {
            // A finished or throwing play is ended on the same thread that ticked it.
            if (!play.tick()) play.end();
        } catch (RuntimeException e) {
            plugin.getLogger().warning("VFX " + play.entry.info().id() + " stopped: " + e);
            play.end();
        }
    }

    // ---- the catalogue, delegated ---------------------------------------

    @Override public List<ContentId> ids() { return catalogue.ids(); }

    @Override public Optional<VfxInfo> info(ContentId id) { return catalogue.info(id); }

    @Override public Optional<VfxInfo> find(String name) { return catalogue.find(name).map(VfxEntry::info); }

    // ---- playing --------------------------------------------------------

    @Override
    public Optional<VfxPlay> play(ContentId id, Location at) {
        return play(id, at, null, VfxOptions.DEFAULT);
    }

    @Override
    public Optional<VfxPlay> play(ContentId id, Player caster) {
        // A null caster yields no play rather than failing on getLocation.
        return caster == null ? Optional.empty() : play(id, caster.getLocation(), caster, VfxOptions.DEFAULT);
    }

    @Override
    public Optional<VfxPlay> play(ContentId id, Location at, Player caster, VfxOptions options) {
        return catalogue.entry(id).flatMap(entry -> play(entry, at, caster, options));
    }

    @Override
    public Optional<VfxPlay> play(ContentId id, Player caster, VfxOptions options) {
        return caster == null ? Optional.empty()
                : play(id, caster.getLocation(), caster, options);
    }

    public Optional<VfxPlay> play(VfxEntry entry, Location at, Player caster, VfxOptions options) {
        // An unsupported runtime, or a location without a world, yields no play.
        if (!supported || entry == null || at == null || at.getWorld() == null) return Optional.empty();
        // Null options fall back to the defaults.
        Play play = new Play(entry, at, caster, options == null ? VfxOptions.DEFAULT : options);
        // Plays are appended, so the list is oldest first, which the clamp in tick relies on.
        playing.add(play);
        return Optional.of(play);
    }

    @Override public List<VfxPlay> playing() { return List.copyOf(playing); }

    @Override
    public int stopAll() {
        int n = playing.size();
        // The count includes plays that were already ending.
        for (Play p : new ArrayList<>(playing)) p.endSoon();
        return n;
    }

    @Override
    public int stop(String tag) {
        if (tag == null) return 0;
        int n = 0;
        for (Play p : new ArrayList<>(playing)) {
            // Only the given tag is trimmed before comparing. A matching looping play may keep
            // running until its animation finishes.
            if (p.options.tag() != null && p.options.tag().equalsIgnoreCase(tag.trim())) { p.finish(); n++; }
        }
        return n;
    }

    @Override
    public int stop(Player caster) {
        if (caster == null) return 0;
        int n = 0;
        for (Play p : new ArrayList<>(playing)) {
            // Plays with no caster never match, because casterId is null.
            if (caster.getUniqueId().equals(p.casterId)) { p.finish(); n++; }
        }
        return n;
    }

    /** The item for a model at a level - one cached stack per pair, cloned per use. */
    private ItemStack item(String model, int level) {
        // Clones keep displays from sharing one mutable stack.
        return items.computeIfAbsent(model + "#" + level, k -> VfxDisplays.item(model, level)).clone();
    }

    // ---- a play ---------------------------------------------------------

    /** One effect in motion: its player, its live sprites, its audience and its loop. */
    private final class Play implements VfxPlay {

        final VfxEntry entry;
        final VfxOptions options;
        final UUID casterId;
        final World world;
        /** True when everyone may see it, so its displays stay visible by default. */
        final boolean shared;
        /** The loop section in frame space, or null when the whole effect loops. */
        final int[] section;

        /** The anchor: where the effect is now, and the frame it is drawn in. */
        Location origin;
        /**
         * The frame holds yaw only.
         */
        Quaternionf frame;

        /** The stepper. Replaced wholesale when a whole-effect loop replays it. */
        VfxPlayer player;

        /** Who may see it; null means everyone. */
        final Set<UUID> viewers;
        /** The live sprites by instance id, so the pool survives a section loop. */
        final Map<String, Sprite> live = new HashMap<>();
        /** The sounds it has made, so it can fall silent from every one of them when it ends. */
        final Set<String> sounds = new LinkedHashSet<>();
        /** The players who have actually heard it - nobody else can be left hearing it. */
        final Set<UUID> heard = new HashSet<>();

        /**
         * delay counts ticks left before start; clock holds the fractional step remainder.
         */
        int delay;
        long age;
        int passes;
        double clock;
        boolean stopping;
        boolean ended;

        Play(VfxEntry entry, Location at, Player caster, VfxOptions options) {
            this.entry = entry;
            this.options = options;
            this.casterId = caster == null ? null : caster.getUniqueId();
            this.world = at.getWorld();
            this.section = entry.recipe().loopSection();
            this.delay = options.delay();
            this.player = new VfxPlayer(entry.recipe(), options.seed());

            // The origin must be placed before the audience is built, because the nearby-player
            // check measures from it.
            place(at);

            // Content played to everyone with no explicit audience is shared.
            // An explicit audience is taken as given. Otherwise only the caster,
            // or nearby players, see it - and for non-content entries only
            // those who hold the entry.
            boolean everyone = entry.info().source() == VfxInfo.Source.CONTENT
                    && options.viewers() == VfxOptions.Viewers.EVERYONE
                    && options.audience() == null;
            // The display is shared only for content played to everyone with no explicit audience.
            this.shared = everyone;
            if (options.audience() != null) {
                this.viewers = new HashSet<>(options.audience());
            } else if (everyone) {
                this.viewers = null;
            } else {
                this.viewers = new HashSet<>();
                if (options.viewers() == VfxOptions.Viewers.CASTER) {
                    if (caster != null && (entry.info().source() == VfxInfo.Source.CONTENT
                            || holds.test(caster, entry.info().id()))) viewers.add(caster.getUniqueId());
                } else {
                    // Everyone within hearing range who actually has the entry.
                    for (Player p : world.getPlayers()) {
                        // The audience is fixed here. The radius compares squared distances (64
                        // squared is 4096), and players arriving later are never added.
                        if (p.getLocation().distanceSquared(origin) <= HEARING * HEARING
                                && holds.test(p, entry.info().id())) viewers.add(p.getUniqueId());
                    }
                }
            }
        }

        /** Anchor at a location, turned by the options, offset by their rotated vector. */
        private void place(Location at) {
            // Only yaw feeds the frame; the pitch of the given location is ignored.
            float yaw = (float) (at.getYaw() - options.turn());
            // Rotating about Y by -yaw points local +Z where the yaw faces.
            Quaternionf f = new Quaternionf().rotationY((float) Math.toRadians(-yaw));
            double[] off = options.offset();
            // The offset turns with the frame. Example: at yaw 90, offset (0, 0, 1) becomes (-1,
            // 0, 0), which is where yaw 90 faces.
            Vector3f o = f.transform(new Vector3f((float) off[0], (float) off[1], (float) off[2]));
            Location l = at.clone().add(o.x, o.y, o.z);
            // The attitude lives in the frame, applied equally to every
            // instance, not in the anchor location.
            l.setYaw(0f);
            l.setPitch(0f);
            this.origin = l;
            this.frame = f;
        }

        // ---- the handle -------------------------------------------------

        @Override public ContentId id() { return entry.info().id(); }

        @Override public Location location() { return origin.clone(); }

        @Override public boolean running() { return !ended; }

        @Override public void stop() { endSoon(); }

        @Override
        public void finish() {
            if (ended) return;
            // Non-looping plays and CUT endings stop at once. Other looping plays set stopping and
            // let the animation run out.
            if (!options.loop() || options.end() == VfxOptions.End.CUT) { endSoon(); return; }
            stopping = true;
        }

        @Override public VfxOptions options() { return options; }

        @Override public long age() { return age; }

        @Override public int passes() { return passes; }

        // ---- the loop ---------------------------------------------------

        private Player caster() {
            return casterId == null ? null : Bukkit.getPlayer(casterId);
        }

        /** True when the loop should end. Conditions are only checked every {@code checkEvery} ticks. */
        private boolean loopIsOver() {
            if (options.loopTicks() > 0 && age >= options.loopTicks()) return true;
            if (options.loopTimes() > 0 && passes >= options.loopTimes()) return true;
            // Loop limits by ticks and passes are checked every tick. The string and predicate
            // conditions are checked only when age is a multiple of checkEvery.
            if (age % options.checkEvery() != 0L) return false;

            Player caster = caster();
            // until ends the loop when it is true, and whileTrue ends it when it is false.
            if (options.until() != null && test(options.until(), caster)) return true;
            if (options.whileTrue() != null && !test(options.whileTrue(), caster)) return true;
            if (options.stopWhen() != null) {
                try {
                    return options.stopWhen().test(this);
                } catch (RuntimeException e) {
                    // A broken predicate ends the loop rather than letting it run forever.
                    plugin.getLogger().warning("A VFX's stopWhen check threw, so the loop ended: " + e);
                    return true;
                }
            }
            return false;
        }

        private boolean test(String condition, Player caster) {
            // The caster may be null, either offline or never given. Permission checks then fail,
            // and the lookup receives a null player.
            return DialogConditions.test(condition,
                    name -> lookup.apply(caster, name),
                    permission -> caster != null && caster.hasPermission(permission));
        }

        /** Advance one game tick. False means the play is over. */
        boolean tick() {
            if (ended) return false;

            // Delay ticks do not count toward age or any loop limit.
            if (delay > 0) { delay--; return true; }

            // The followed entity can be gone or in another world.
            Entity follow = options.follow();
            if (follow != null) {
                // A followed entity that has become invalid or has changed world ends the play.
                if (!follow.isValid() || follow.getWorld() != world) return false;
                Vehicle vehicle = options.followVehicle();
                // A valid vehicle's location takes precedence over the followed entity's own.
                Location to = vehicle != null && vehicle.isValid() ? vehicle.location() : null;
                place(to != null ? to : follow.getLocation());
            }

            // A play whose chunk is not loaded ends rather than loading it.
            if (!world.isChunkLoaded(origin.getBlockX() >> 4, origin.getBlockZ() >> 4)) return false;

            // Age counts every tick after the delay, including ticks that step no frame.
            age++;

            // The loop's end is judged once per tick, before advancing.
            if (options.loop() && !stopping && loopIsOver()) {
                // A cut does not wait for the animation to arrive anywhere.
                if (options.end() == VfxOptions.End.CUT) return false;
                stopping = true;
            }

            // Speed accumulates into whole steps: below 1 some ticks step
            // nothing, above 1 several frames are stepped in one tick.
            clock += options.speed();
            // Fractional speed carries over between ticks. Example: at 0.5 the steps alternate 0,
            // 1, 0, 1; at 2.5 they alternate 2, 3.
            int steps = (int) Math.floor(clock);
            clock -= steps;
            if (steps == 0) {
                // Ticks that step nothing still carry sprites along with a moving anchor.
                if (follow != null) for (Sprite s : live.values()) s.follow();
                return true;
            }

            VfxPlayer.Frame last = null;
            java.util.List<VfxPlayer.SoundEvent> heardNow = new java.util.ArrayList<>();
            // If advance() is false before the first step, last stays null and the play ends.
            for (int i = 0; i < steps && advance(); i++) {
                last = player.step();
                heardNow.addAll(last.sounds());
            }
            if (last == null) return false;

            // Sprites glide to the new pose over at least two ticks, longer at
            // lower speeds.
            draw(last, Math.max(2, (int) Math.ceil(2.0 / options.speed())));

            if (options.sounds()) {
                // Every event the stepped frames carried is played, not just the last one's.
                for (VfxPlayer.SoundEvent s : heardNow) sound(s);
            }
            return true;
        }

        /** Step the player, replaying the loop section or the whole effect as due. */
        private boolean advance() {
            boolean looping = options.loop() && !stopping;

            // The section is checked before done(). Once loopTimes is reached, stopping is set and
            // the jump is skipped, so playback runs on past the section's end into the rest of the
            // effect.
            if (section != null && looping && player.tick() == section[1]) {
                passes++;
                if (options.loopTimes() > 0 && passes >= options.loopTimes()) stopping = true;
                else player.jumpTo(section[0]);
            }

            if (player.done()) {
                if (section == null && looping) {
                    passes++;
                    if (options.loopTimes() > 0 && passes >= options.loopTimes()) return false;
                    // A whole-effect loop restarts with a fresh stepper whose mote ids run on from the
                    // last pass. With vary set, each pass uses the seed plus the pass count, so passes
                    // differ.
                    VfxPlayer next = new VfxPlayer(entry.recipe(),
                            options.vary() ? options.seed() + passes : options.seed());
                    next.moteSerial = player.moteSerial;
                    player = next;
                    return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Apply a whole frame. {@code interpolation} is how many ticks the glide
         * takes to reach it. Instances are matched by id, so an existing sprite
         * is reposed rather than respawned; sprites with no instance in the
         * frame are removed.
         */
        private void draw(VfxPlayer.Frame frame, int interpolation) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (VfxPlayer.Instance inst : frame.instances()) {
                seen.add(inst.id());
                Sprite s = live.get(inst.id());
                // New sprites spawn directly at their pose; only existing sprites glide.
                if (s == null) live.put(inst.id(), new Sprite(inst));
                else s.pose(inst, interpolation);
            }
            // Remove sprites that have no instance in this frame.
            Iterator<Map.Entry<String, Sprite>> it = live.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Sprite> e = it.next();
                if (!seen.contains(e.getKey())) { e.getValue().remove(); it.remove(); }
            }
        }

        private boolean sees(Player p) {
            return viewers == null || viewers.contains(p.getUniqueId());
        }

        /** Play one sound to everyone in earshot who can see this effect. */
        private void sound(VfxPlayer.SoundEvent s) {
            Location at = loc(s.at());
            float volume = (float) (s.volume() * options.volume());
            // Silent events are skipped entirely and are not recorded in sounds.
            if (volume <= 0f) return;

            for (Player p : world.getPlayers()) {
                if (p.getLocation().distanceSquared(at) > HEARING * HEARING) continue;
                if (!sees(p)) continue;
                p.playSound(at, s.sound(), SoundCategory.PLAYERS, volume, (float) s.pitch());
                // Recorded so that end() stops sounds only for players who actually heard them.
                heard.add(p.getUniqueId());
            }
            // The key is recorded even when nobody was in range.
            sounds.add(s.sound());
        }

        /** End on the thread that owns the followed entity, or the origin's region. */
        void endSoon() {
            Entity follow = options.follow();
            if (follow != null && follow.isValid()) Tasks.now(plugin, follow, this::end);
            else Tasks.nowAt(plugin, origin, this::end);
        }

        /** Remove every sprite, stop its sounds for whoever heard them, and drop the play. */
        void end() {
            // The guard makes end() idempotent, so overlapping endSoon calls are harmless.
            if (ended) return;
            ended = true;
            for (Sprite s : live.values()) s.remove();
            live.clear();
            for (UUID id : heard) {
                Player p = Bukkit.getPlayer(id);
                if (p == null) continue;
                for (String key : sounds) p.stopSound(key, SoundCategory.PLAYERS);
            }
            // The list is copy-on-write, so removing from a region thread does not disturb a timer
            // iteration in progress.
            playing.remove(this);
        }

        // ---- maths ------------------------------------------------------

        /** A frame-local point as a world offset: scaled, then rotated by the frame. */
        Vector3f world(double[] local) {
            double k = options.scale();
            // Scale is applied before rotation.
            return frame.transform(new Vector3f((float) (local[0] * k), (float) (local[1] * k), (float) (local[2] * k)));
        }

        Location loc(double[] local) {
            Vector3f w = world(local);
            return origin.clone().add(w.x, w.y, w.z);
        }

        // ---- a sprite -----------------------------------------------------

        /** One floating item display, reused across poses. */
        final class Sprite {
            final ItemDisplay display;
            final String model;
            final boolean billboard;
            int level;
            /** Last drawn frame-local position, for following. */
            double[] pos;

            Sprite(VfxPlayer.Instance inst) {
                // The item model depends on the sprite and, when tinted, on its palette.
                String paletteId = inst.palette() != null
                        ? VfxPainter.paletteId(inst.palette(), entry.recipe().palettes) : null;
                this.model = VfxPack.itemModel(inst.sprite(), paletteId);
                this.billboard = inst.billboard();
                this.level = inst.level();
                this.pos = inst.pos();

                // Unshaded sprites are drawn at full brightness.
                boolean glows = !VfxData.get().spriteOf(inst.sprite()).shade();

                // Billboard sprites are placed by the entity's location; the
                // others are spawned at the origin and placed by their
                // transformation.
                Location spawn = billboard ? loc(inst.pos()) : origin.clone();
                spawn.setYaw(0f);
                spawn.setPitch(0f);

                Transformation first = transformation(inst);
                this.display = Spawning.spawn(world, spawn, ItemDisplay.class, d -> {
                    d.setItemStack(item(model, inst.level()));
                    d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                    d.setBillboard(billboard ? Display.Billboard.CENTER : Display.Billboard.FIXED);
                    if (glows) d.setBrightness(new Display.Brightness(15, 15));
                    d.setTransformation(first);
                    d.setShadowRadius(0f);
                    d.setViewRange(4f);
                    // Not persistent, so the display is not saved with its chunk.
                    d.setPersistent(false);
                    VfxDisplays.glide(d, 2);
                    // Marked so leftovers are swept on start.
                    d.addScoreboardTag(TAG);
                    // Hidden unless shown to a viewer.
                    if (!shared) d.setVisibleByDefault(false);
                });

                // Show the display to each viewer once, at spawn.
                if (!shared) {
                    // Viewers offline at spawn time are never shown this display.
                    for (UUID id : viewers) {
                        Player p = Bukkit.getPlayer(id);
                        if (p != null) p.showEntity(plugin, display);
                    }
                }
            }

            private Transformation transformation(VfxPlayer.Instance inst) {
                double k = options.scale();
                Quaternionf local = new Quaternionf((float) inst.rot()[0], (float) inst.rot()[1],
                        (float) inst.rot()[2], (float) inst.rot()[3]);
                Vector3f scale = new Vector3f((float) (inst.scale()[0] * k), (float) (inst.scale()[1] * k),
                        (float) (inst.scale()[2] * k));
                // Billboard sprites take their position from the entity location, so the
                // translation stays zero.
                if (billboard) return new Transformation(new Vector3f(), local, scale, NONE);
                // Copy the frame so mul does not change it.
                return new Transformation(world(inst.pos()), new Quaternionf(frame).mul(local), scale, NONE);
            }

            void pose(VfxPlayer.Instance inst, int interpolation) {
                // A display removed elsewhere is skipped but stays in live until a frame drops its
                // instance.
                if (!display.isValid()) return;
                this.pos = inst.pos();
                // The item is replaced only when the level changes.
                if (inst.level() != level) {
                    level = inst.level();
                    display.setItemStack(item(model, level));
                }
                if (billboard) Regions.move(display, loc(inst.pos()));
                else if (options.follow() != null) Regions.move(display, origin);

                // Start the glide now and let it run over the given ticks.
                display.setInterpolationDelay(0);
                display.setInterpolationDuration(interpolation);
                display.setTransformation(transformation(inst));
            }

            /** Move the sprite with its anchor on ticks that step no frame. */
            void follow() {
                if (!display.isValid()) return;
                Regions.move(display, billboard ? loc(pos) : origin);
            }

            void remove() { display.remove(); }
        }
    }
}
