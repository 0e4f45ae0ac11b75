package ai.resourcepack.engine.core.emote;

import ai.resourcepack.engine.api.Keyframe;
import ai.resourcepack.engine.api.Puppet;
import ai.resourcepack.engine.api.PuppetAnimation;
import ai.resourcepack.engine.api.PuppetOptions;
import ai.resourcepack.engine.api.Puppets;
import ai.resourcepack.engine.core.Regions;
import ai.resourcepack.engine.core.animation.RigMath;
import ai.resourcepack.engine.core.model.DisplayGlide;
import ai.resourcepack.engine.core.version.Spawning;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/**
 * The engine behind {@link Puppets} — a pool of player-shaped bodies built from display entities that play the
 * emote rig. A puppet is spawned from a skin key whose rig the {@link EmoteStore} already holds; other code calls
 * {@link #spawn} and drives the returned handle.
 *
 * <p>OWNS: one ambient tick that poses every body through a {@linkplain Regions.Fanout fanout}; each body's
 * display entities, transforms and name tag.
 * CONCURRENCY: {@link #all} is concurrent; each body is posed through the fanout at its feet.
 */
public final class PuppetRuntime implements Puppets {

    /** Interpolation ticks for each ambient pose write. */
    private static final int POSE_TICKS = EmoteDirector.INTERPOLATION_TICKS;
    /** Name tag sits clear above the head. */
    private static final double NAME_HEIGHT = 2.05;

    private final Plugin plugin;
    private final EmoteStore store;
    private final SkinCache skins;
    /** Whether puppets may be spawned at all. */
    private final BooleanSupplier available;
    /** Re-bakes the rigs, run on the global region by {@link #bake}. */
    private final Runnable rebake;
    private final Map<UUID, Body> all = new ConcurrentHashMap<>();
    /** Routes each body's pose pass to the region at its feet. */
    private Regions.Fanout<UUID> passes;
    /** The ambient tick; null when stopped. */
    private Tasks.Handle task;
    private final NamespacedKey partKey;
    private long ticks;

    public PuppetRuntime(Plugin plugin, EmoteStore store, SkinCache skins,
                         BooleanSupplier available, Runnable rebake) {
        this.plugin = plugin;
        this.store = store;
        this.skins = skins;
        this.available = available;
        this.rebake = rebake;
        this.partKey = new NamespacedKey(plugin, "puppet_part");

    }

    /** Starts the shared ambient tick. */
    public void start() {
        // The fanout is created before the timer starts, so tick never sees a null passes.
        this.passes = new Regions.Fanout<>(plugin);
        this.task = Tasks.globalTimer(plugin, this::tick, 1L, 1L);
        // Clear puppet displays left behind by an earlier session.
        Regions.loaded(plugin, Display.class, d -> {
            if (d.getPersistentDataContainer().has(partKey, PersistentDataType.BYTE)) d.remove();
        });
    }

    /**
     * Stops the tick and forgets every puppet; unless {@code worldStopped}, their display entities are removed
     * first.
     */
    public void stop(boolean worldStopped) {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (!worldStopped) {
            // remove() also takes each body out of all, so iterate over a copy.
            for (Body b : new ArrayList<>(all.values())) b.remove();
        }
        all.clear();
        // With worldStopped the displays stay in place; their part tag lets the sweep in start()
        // clear them later.
        if (passes != null) passes.clear();
    }

    @Override
    public boolean available() {
        return available.getAsBoolean();
    }

    @Override
    public Optional<String> skin(String name, byte[] png, boolean slim) {
        return Optional.ofNullable(skins == null ? null : skins.pin(name, png, slim));
    }

    @Override
    public String skinOf(UUID player) {
        return player == null ? null : SkinCache.keyOf(player);
    }

    @Override
    public boolean ready(String skinKey) {
        return store.hasRigFor(skinKey);
    }

    @Override
    public void bake() {
        Regions.global(plugin, rebake);
    }

    @Override
    public Optional<Puppet> spawn(Location feet, PuppetOptions options) {
        if (feet == null || feet.getWorld() == null || !available()) return Optional.empty();
        PuppetOptions o = options == null ? PuppetOptions.DEFAULT : options;
        EmoteStore.PlayerRig rig = store.rigForKey(o.skin());
        if (rig == null) return Optional.empty();
        Body body = new Body(o, rig, feet);
        // Registered only after the constructor has spawned and posed every display, so the tick
        // never sees a half-built body.
        all.put(body.id, body);
        return Optional.of(body);
    }

    @Override
    public Collection<Puppet> all() {
        // A snapshot copy, so later spawns and removals do not show through.
        return Collections.unmodifiableCollection(new ArrayList<>(all.values()));
    }

    /** One ambient pass: each body poses on the fanout region at its feet (interpolated, so motion stays smooth). */
    private void tick() {
        // One shared counter drives every body's clip clock and blend timer.
        ticks++;
        for (Body body : all.values()) {
            passes.at(body.id, body.feet, id -> {
                Body b = all.get(id);  // revalidate on its own region
                if (b == null) return;
                try {
                    b.pose(POSE_TICKS);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("A puppet failed to pose and was removed: " + e);
                    b.remove();
                }
            });
        }
    }

    /** One sampling horizon: keyframe channels keyed by bone, optional root channels, its length and its
     *  loop flag — {@link #REST} is the rest pose. */
    private static final class Clip {
        final Map<String, Map<String, List<Keyframe>>> animators;
        final Map<String, List<Keyframe>> root;
        final double length;
        final boolean loop;

        Clip(Map<String, Map<String, List<Keyframe>>> animators, Map<String, List<Keyframe>> root,
             double length, boolean loop) {
            // A null map becomes empty so per-bone lookups in sample need no null check; root
            // stays nullable and sample reads null as no root channels.
            this.animators = animators == null ? Collections.emptyMap() : animators;
            this.root = root;
            // Negative lengths become 0, which timeAt treats as a still frame at time 0.
            this.length = Math.max(0, length);
            this.loop = loop;
        }

        static final Clip REST = new Clip(Collections.emptyMap(), null, 0, false);

        /** Maps a wall-clock elapsed time onto the clip: wrapped when looping, clamped (held on the final
         *  frame) when not. */
        double timeAt(double elapsed) {
            if (length <= 0) return 0.0;
            // Looping uses a double modulo so negative elapsed wraps too: length 2 and elapsed
            // -0.5 gives (-0.5 + 2) % 2 = 1.5. Non-looping holds the end: elapsed 3 on length 2
            // gives 2.
            return loop ? ((elapsed % length) + length) % length : Math.max(0, Math.min(elapsed, length));
        }
    }

    /** An issued puppet: its display entities, held-prop displays, live clip and look, driven from one pool tick. */
    private final class Body implements Puppet {
        final UUID id = UUID.randomUUID();
        final String skinKey;
        /** Frozen view audience, or null for everyone. */
        final Set<UUID> audience;
        final boolean slim;
        final List<EmoteStore.Bone> bones;
        final List<ItemDisplay> parts = new ArrayList<>();
        volatile Location feet;
        float yaw;
        /** Teleport interpolation ticks applied to every display. */
        int glide = 1;
        /** The playing sampling horizon; {@link Clip#REST} when idle. */
        Clip clip = Clip.REST;
        /** Clip clock: {@code elapsed = clockStart + (ticks − clockTick)/20 × speed}. */
        double clockStart;
        long clockTick;
        double speed = 1;
        /** Crossfade source sample (last clip's values in {@code [bone…, root]} order); null = no blend pending. */
        float[][] fadeFrom;
        long fadeStart;
        int fadeTicks;
        /** Head aim in degrees, or null to inherit the clip's own head bone. */
        Float lookYaw;
        Float lookPitch;
        /** Held-prop displays; null = that slot empty. */
        ItemDisplay mainHand;
        ItemDisplay offHand;
        TextDisplay nameTag;
        boolean removed;

        Body(PuppetOptions o, EmoteStore.PlayerRig rig, Location at) {
            this.skinKey = o.skin();
            // A frozen audience is copied here; null leaves the displays visible to everyone.
            this.audience = o.audience() == null ? null : new LinkedHashSet<>(o.audience());
            // An explicit slim option wins, then the rig's own variant, then wide.
            String variant = o.slim() != null ? (o.slim() ? "slim" : "wide")
                    : rig.variant != null ? rig.variant : SkinModel.WIDE;
            this.slim = SkinModel.SLIM.equals(variant);
            boolean jointed = store.usesJointed(rig);
            List<EmoteStore.Bone> table = store.bonesFor(rig);
            // Cape bones are never spawned; the rest of the rig poses identically.
            List<EmoteStore.Bone> kept = new ArrayList<>();
            // parts is filled in this same order, so parts.get(i) is always the display for
            // bones.get(i); pose and anchor rely on that pairing.
            for (EmoteStore.Bone b : table) if (b != null && !"cape".equalsIgnoreCase(b.key)) kept.add(b);
            this.bones = kept;

            // Copied so later changes to the caller's location do not move the body.
            this.feet = at.clone();
            this.yaw = at.getYaw();
            Location base = base(feet);
            for (int i = 0; i < bones.size(); i++) {
                EmoteStore.Bone b = bones.get(i);
                ItemStack item = EmoteDirector.boneItem(
                        EmoteStore.boneItemId(rig, b.key, variant, jointed));
                parts.add(spawnDisplay(base, ItemDisplay.class, d -> {
                    d.setItemStack(item);
                    d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                }));
            }
            name(o.name());
            // Interpolation 0 places the first pose at once instead of blending from the default
            // transform.
            pose(0);
        }

        // -- display plumbing -----------------------------------------------------------------------------------------

        /** Spawns one non-persistent, tagged puppet display, shown only to the online audience when
         *  {@link #audience} is frozen, visible to everyone otherwise. */
        private <T extends Display> T spawnDisplay(Location at, Class<T> type, Consumer<T> dress) {
            final World world = at.getWorld();
            Supplier<T> make = () -> Spawning.spawn(world, at, type, d -> {
                dress.accept(d);
                // Not saved with the chunk, and tagged so the sweep in start() recognises it.
                d.setPersistent(false);
                d.getPersistentDataContainer().set(partKey, PersistentDataType.BYTE, (byte) 1);
                DisplayGlide.set(d, glide);
            });
            // Only audience members online at this moment are passed to forAudience.
            return audience == null ? make.get() : Spawning.forAudience(onlineAudience(), make);
        }

        private List<Player> onlineAudience() {
            List<Player> out = new ArrayList<>();
            for (UUID u : audience) {
                Player p = Bukkit.getPlayer(u);
                if (p != null) out.add(p);
            }
            return out;
        }

        /** Bone origin: the feet raised by 0.9375 blocks, yaw and pitch cleared. */
        private Location base(Location at) {
            // Yaw and pitch are cleared because the body's turn is built into each transform by
            // bodyFrame, not carried by the entity's rotation.
            Location base = at.clone().add(0, 0.9375, 0);
            base.setYaw(0);
            base.setPitch(0);
            return base;
        }

        private List<Display> everything() {
            // Room for the bone parts plus both hands and the name tag.
            List<Display> out = new ArrayList<>(parts.size() + 3);
            for (ItemDisplay p : parts) if (p != null) out.add(p);
            if (mainHand != null) out.add(mainHand);
            if (offHand != null) out.add(offHand);
            if (nameTag != null) out.add(nameTag);
            return out;
        }

        // -- the Puppet contract --------------------------------------------------------------------------------------

        @Override public UUID id() { return id; }

        @Override public boolean isValid() { return !removed; }

        @Override public Location location() {
            Location at = feet.clone();
            at.setYaw(yaw);
            at.setPitch(0);
            return at;
        }

        @Override public String skin() { return skinKey; }

        @Override public void move(Location to, int glideTicks) {
            if (removed || to == null || to.getWorld() == null) return;
            // Clamped to 0..59, so 100 becomes 59 and -5 becomes 0.
            this.glide = Math.max(0, Math.min(59, glideTicks));
            // Compared before yaw is overwritten below.
            boolean turned = to.getYaw() != yaw;
            this.feet = to.clone();
            this.yaw = to.getYaw();
            Location base = base(feet);
            for (Display d : everything()) {
                DisplayGlide.set(d, glide);
                // The name tag sits NAME_HEIGHT above the feet with no rotation; all other
                // displays share the bone origin.
                if (d == nameTag) {
                    Location over = feet.clone().add(0, NAME_HEIGHT, 0);
                    over.setYaw(0);
                    over.setPitch(0);
                    Regions.move(d, over);
                } else {
                    Regions.move(d, base);
                }
            }
            // Since yaw lives in the transforms, a turn needs a re-pose with at least one
            // interpolation tick; a pure move relies on the teleport glide alone.
            if (turned) pose(Math.max(1, glide));
        }

        @Override public boolean play(String emote, double fromSeconds, double speed, Boolean loop, int blendTicks) {
            if (emote == null) return false;
            EmoteStore.Emote found = store.find(emote);
            if (found == null) return false;
            start(new Clip(found.animators, found.root, found.length,
                    loop != null ? loop : found.loop), fromSeconds, speed, blendTicks);
            return true;
        }

        @Override public void play(PuppetAnimation animation, double fromSeconds, double speed, int blendTicks) {
            // A null animation means returning to the rest pose.
            if (animation == null) { rest(blendTicks); return; }
            start(new Clip(animation.bones(), animation.root(), animation.length(), animation.loop()),
                    fromSeconds, speed, blendTicks);
        }

        @Override public void rest(int blendTicks) {
            start(Clip.REST, 0, 1, blendTicks);
        }

        private void start(Clip next, double from, double rate, int blendTicks) {
            if (removed) return;
            if (blendTicks > 0) {
                // Capture where the bones stand RIGHT NOW (the old clip at its current time) to lerp away from —
                // sampled before the new clock starts so the blend source is the frozen pre-switch pose.
                this.fadeFrom = sample(clip, time());
                this.fadeStart = ticks;
                this.fadeTicks = blendTicks;
            } else {
                this.fadeFrom = null;  // hard switch
            }
            this.clip = next;
            // Non-finite, zero or negative rates become 1, so playback never stands still or runs
            // backwards.
            this.speed = Double.isFinite(rate) && rate > 0 ? rate : 1;
            this.clockStart = Double.isFinite(from) ? from : 0;
            this.clockTick = ticks;
        }

        @Override public void seek(double seconds) {
            // Seeking keeps the current clip, speed and any blend in progress.
            this.clockStart = Double.isFinite(seconds) ? seconds : 0;
            this.clockTick = ticks;
        }

        @Override public double playhead() { return clip.timeAt(elapsed()); }

        /** Seconds of (scaled) play since the clock was last set. */
        private double elapsed() {
            // For example, clockStart 1.0, 30 ticks since clockTick and speed 2 give 1.0 + 1.5 × 2
            // = 4.0 seconds; assumes 20 ticks per second.
            return clockStart + ((ticks - clockTick) / 20.0) * speed;
        }

        /** {@link #elapsed} mapped onto the clip this tick. */
        private double time() {
            return clip.timeAt(elapsed());
        }

        @Override public void look(Float yaw, Float pitch) {
            // Only stored here; takes effect on the next pose.
            this.lookYaw = yaw;
            this.lookPitch = pitch;
        }

        @Override public void hold(boolean mainhand, ItemStack item) {
            if (removed) return;
            boolean off = !mainhand;
            // AIR counts as empty and clears the slot.
            boolean empty = item == null || item.getType() == Material.AIR;
            ItemDisplay current = off ? offHand : mainHand;
            if (empty) {
                if (current != null) current.remove();
                if (off) offHand = null; else mainHand = null;
                return;
            }
            // An existing valid prop is reused; an invalid one is replaced by a fresh display.
            if (current != null && current.isValid()) {
                current.setItemStack(item.clone());
                return;
            }
            ItemDisplay made = spawnDisplay(base(feet), ItemDisplay.class, d -> {
                d.setItemStack(item.clone());
                // Third-person hand transform for the matching side.
                d.setItemDisplayTransform(off ? ItemDisplay.ItemDisplayTransform.THIRDPERSON_LEFTHAND
                        : ItemDisplay.ItemDisplayTransform.THIRDPERSON_RIGHTHAND);
            });
            if (off) offHand = made; else mainHand = made;
            pose(0);  // orient the new prop this very tick
        }

        @Override public java.util.Optional<Entity> anchor() {
            if (removed) return java.util.Optional.empty();
            // Prefer the "body" bone's display; otherwise any valid bone display.
            for (int i = 0; i < bones.size() && i < parts.size(); i++) {
                if ("body".equalsIgnoreCase(bones.get(i).key) && parts.get(i) != null && parts.get(i).isValid())
                    return java.util.Optional.of(parts.get(i));
            }
            for (ItemDisplay p : parts) if (p != null && p.isValid()) return java.util.Optional.of(p);
            return java.util.Optional.empty();
        }

        @Override public void glow(boolean on) {
            // The name tag is left out, so it never glows.
            for (ItemDisplay p : parts) if (p != null && p.isValid()) p.setGlowing(on);
            if (mainHand != null) mainHand.setGlowing(on);
            if (offHand != null) offHand.setGlowing(on);
        }

        @Override public void name(String name) {
            if (removed) return;
            if (name == null || name.isEmpty()) {
                if (nameTag != null) { nameTag.remove(); nameTag = null; }
                return;
            }
            if (nameTag != null && nameTag.isValid()) {
                nameTag.setText(name);
                return;
            }
            Location over = feet.clone().add(0, NAME_HEIGHT, 0);
            over.setYaw(0);
            over.setPitch(0);
            nameTag = spawnDisplay(over, TextDisplay.class, d -> {
                d.setText(name);
                d.setBillboard(Display.Billboard.CENTER);
                d.setSeeThrough(false);
                d.setDefaultBackground(true);
            });
        }

        @Override public void show(Player player) {
            if (player == null || removed) return;
            // With no frozen audience only visibility changes; nothing is recorded.
            if (audience != null) audience.add(player.getUniqueId());
            for (Entity e : everything()) player.showEntity(plugin, e);
        }

        @Override public void hide(Player player) {
            if (player == null || removed) return;
            if (audience != null) audience.remove(player.getUniqueId());
            for (Entity e : everything()) player.hideEntity(plugin, e);
        }

        @Override public void remove() {
            if (removed) return;
            // Marked first so re-entrant calls return early; leaving all stops further ticks from
            // posing it.
            removed = true;
            all.remove(id);
            for (Display d : everything()) if (d.isValid()) d.remove();
            parts.clear();
            mainHand = null;
            offHand = null;
            nameTag = null;
        }

        /** Samples every bone of {@code c} at {@code t} (root last; null root = no root channels), in the shape
         *  {@link RigMath#lerpProgram} consumes. */
        private float[][] sample(Clip c, double t) {
            int bn = bones.size();
            // One row per bone plus a final row for the root.
            float[][] rows = new float[bn + 1][];
            for (int i = 0; i < bn; i++) {
                EmoteStore.Bone b = bones.get(i);
                rows[i] = RigMath.sampleStep(c.animators.get(b.key), t, 1);
            }
            // A null or empty root gives a null row, which pose treats as an identity root.
            rows[bn] = c.root == null || c.root.isEmpty() ? null : RigMath.sampleStep(c.root, t, 1);
            return rows;
        }

        // -- the posing engine ----------------------------------------------------------------------------------------

        /** Composes the sampled clip (or its crossfade-in-progress blend) into display-space transforms and
         *  writes bones, held props and look. */
        void pose(int interpolation) {
            if (removed) return;
            float[][] values = sample(clip, time());
            // Crossfade: lerp the frozen pre-switch sample toward the live one over the blend window.
            if (fadeFrom != null) {
                long into = ticks - fadeStart;
                if (fadeTicks > 0 && into < fadeTicks) {
                    // Progress runs linearly from 0 toward 1: with fadeTicks 10 and into 4, p is
                    // 0.4. Once into reaches fadeTicks the blend source is dropped.
                    float p = Math.max(0f, (float) into / fadeTicks);
                    values = RigMath.lerpProgram(fadeFrom, values, values.length, p);
                } else {
                    fadeFrom = null;
                }
            }
            int bn = bones.size();
            Matrix4f root = new Matrix4f();
            float[] rootPivot = store.rootPivot();
            // Without both root values and a root pivot the root stays identity.
            if (values[bn] != null && rootPivot != null) {
                RigMath.composeStep(root, rootPivot, values[bn]);
            }
            Map<String, Matrix4f> composed = new HashMap<>();
            // Bones are composed in list order and a child looks up its parent's matrix already in
            // the map, so a parent must come before its children; a child listed first falls back
            // to the root frame.
            for (int i = 0; i < bones.size(); i++) {
                EmoteStore.Bone b = bones.get(i);
                Matrix4f parent = b.parent != null ? composed.get(b.parent) : null;
                // Children start from the parent's frame; top-level bones from the root.
                Matrix4f animation = new Matrix4f(parent != null ? parent : root);
                RigMath.composeStep(animation, b.pivot, values[i]);

                // Look rotation is applied only to bones named "head", rotating around the head's pivot.
                if ((lookYaw != null || lookPitch != null) && "head".equalsIgnoreCase(b.key)) {
                    float pitch = lookPitch == null ? 0f : -lookPitch;
                    float yaw = lookYaw == null ? 0f : -lookYaw;
                    RigMath.composeStep(animation, b.pivot,
                            new float[] { pitch, yaw, 0, 0, 0, 0, 1, 1, 1 });
                }
                composed.put(b.key, animation);

                ItemDisplay piece = i < parts.size() ? parts.get(i) : null;
                if (piece != null && piece.isValid()) {
                    apply(piece, bodyFrame(animation), interpolation);
                }
            }
            // The main hand hangs off the right arm, the off hand off the left.
            poseHand(mainHand, "rightarm", false, composed, interpolation);
            poseHand(offHand, "leftarm", true, composed, interpolation);
        }

        /** Whole-body transform: the yaw turn stacked above the animation, scaled by 0.9375 into display space. */
        private Matrix4f bodyFrame(Matrix4f animation) {
            Matrix4f m = new Matrix4f();
            if (yaw != 0) m.rotateY((float) Math.toRadians(-yaw));
            // The same 0.9375 factor as the bone origin's raise.
            m.scale(0.9375f);
            m.mul(RigMath.toItemDisplaySpace(animation));
            return m;
        }

        /** Composes a held prop against the bone it hangs off (by attach token) and writes it in display space
         *  using the {@link HeldItem} stance fit. */
        private void poseHand(ItemDisplay prop, String attach, boolean off,
                              Map<String, Matrix4f> composed, int interpolation) {
            if (prop == null || !prop.isValid()) return;
            Matrix4f chain = composed.get(EmoteStore.attachEndBone(attach));
            // Falls back to a case-insensitive match on the attach token itself.
            if (chain == null) {
                for (Map.Entry<String, Matrix4f> e : composed.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(attach)) { chain = e.getValue(); break; }
                }
            }
            // With no matching bone the prop keeps its last transform.
            if (chain == null) return;
            Matrix4f m = new Matrix4f(chain);
            HeldItem.applyTo(m, off, slim);
            Matrix4f out = new Matrix4f();
            if (yaw != 0) out.rotateY((float) Math.toRadians(-yaw));
            out.scale(0.9375f);
            out.mul(RigMath.toItemDisplaySpace(m));
            HeldItem.orient(out);
            apply(prop, out, interpolation);
        }

        /** Writes one transform, skipping identical poses (interpolation only blends when the value changes). */
        private void apply(ItemDisplay piece, Matrix4f m, int interpolation) {
            Transformation next = RigMath.toTransformation(m);
            // Writing an unchanged transform would restart interpolation for no movement.
            if (next.equals(piece.getTransformation())) return;
            piece.setInterpolationDelay(1);
            piece.setInterpolationDelay(0);
            piece.setInterpolationDuration(interpolation);
            piece.setTransformation(next);
        }
    }
}
