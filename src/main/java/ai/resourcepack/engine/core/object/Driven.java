/*
 * Drives one item-display entity as a scripted object. It holds state, previous state, transition
 * start, seed, size and a three-angle rotation, reads them from the entity's persistent data on
 * construction and writes them back through persist after changes. The state fields reach the
 * client as the item's colour value (applyItem), and size and rotation reach it as the display
 * transformation (applyTransform). Moves, turns and resizes are Tweens that tick() samples once
 * per runtime tick. tick() also settles old transitions and then runs the current sequence, whose
 * steps call the same public methods an outside caller would.
 */
package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Easing;
import ai.resourcepack.engine.api.ShaderObject;
import ai.resourcepack.engine.api.ShaderObjectInfo;
import ai.resourcepack.engine.core.Regions;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One spawned object: its entity, state, tweens and running sequence. */
public final class Driven implements ShaderObject {

    private final ObjectRuntime runtime;
    private final ItemDisplay display;
    private final ShaderObjectInfo info;
    private int state;
    private int previous;
    /**
     * Holds world game time from gameTime(), a different clock from runtime.now() used by tweens
     * and sequence waits.
     */
    private long start;       // -1 settled
    private int seed;
    private double size;
    /**
     * Index 0 is yaw, 1 pitch and 2 roll, matching the target order in turnTo and the axes in
     * applyTransform.
     */
    private final float[] turn = new float[3];

    private Tween move;
    private Tween turning;   // rotation: three components
    private Tween sizing;    // single component

    private ObjectSequence sequence;
    /**
     * Index of the next sequence step to perform.
     */
    private int step;
    /**
     * Runtime tick before which the sequence may not advance.
     */
    private long waitUntil;
    /**
     * Captured when play starts; absolute Move steps are offsets from here, so they stay fixed
     * while the object moves.
     */
    private Location origin;

    Driven(ObjectRuntime runtime, ItemDisplay display, ShaderObjectInfo info) {
        this.runtime = runtime;
        this.display = display;
        this.info = info;
        PersistentDataContainer pdc = display.getPersistentDataContainer();
        state = pdc.getOrDefault(runtime.stateKey, PersistentDataType.INTEGER, 0);
        previous = pdc.getOrDefault(runtime.previousKey, PersistentDataType.INTEGER, 0);
        start = pdc.getOrDefault(runtime.startKey, PersistentDataType.LONG, -1L);
        seed = pdc.getOrDefault(runtime.seedKey, PersistentDataType.INTEGER, 0);
        size = pdc.getOrDefault(runtime.sizeKey, PersistentDataType.DOUBLE, info.size());
        // Rotation is stored as a comma-separated string, the same form persist writes.
        String[] turned = pdc.getOrDefault(runtime.turnKey, PersistentDataType.STRING, "0,0,0").split(",");
        // With fewer than three parts the remaining angles keep their initial 0, and extra parts
        // are ignored; an unparsable part becomes 0.
        for (int i = 0; i < 3 && i < turned.length; i++) {
            try { turn[i] = Float.parseFloat(turned[i]); } catch (NumberFormatException ignored) { turn[i] = 0f; }
        }
    }

    @Override public ContentId id() { return info.id(); }
    /**
     * Prefers the catalogue's current definition, but state names and the model are still resolved
     * through the info captured at spawn.
     */
    @Override public ShaderObjectInfo info() { return runtime.catalogue().info(info.id()).orElse(info); }
    @Override public ItemDisplay entity() { return display; }
    @Override public boolean isValid() { return display.isValid(); }
    @Override public Location location() { return display.getLocation(); }
    @Override public String state() { return info.stateName(state); }

    @Override
    public boolean state(String state) {
        if (!isValid()) {
            return false;
        }
        Integer to = info.state(state).orElse(null);
        if (to == null) {
            return false;
        }
        // Asking for the current state returns true without restarting the animation or
        // persisting; replay() is the way to restart it.
        if (to != this.state) {
            this.previous = this.state;
            this.state = to;
            this.start = gameTime();
            applyItem();
            persist();
        }
        return true;
    }

    @Override
    public void replay() {
        if (!isValid()) {
            return;
        }
        // Setting previous equal to state makes the colour describe a transition from the state to
        // itself.
        previous = state;
        start = gameTime();
        applyItem();
        persist();
    }

    @Override public void settle() {
        // A settled object (start below 0) needs no item update.
        if (!isValid() || start < 0L) {
            return;
        }
        start = -1L;
        applyItem();
        persist();
    }

    @Override public int seed() { return seed; }
    @Override public double size() { return size; }
    @Override public float[] rotation() { return turn.clone(); }

    @Override
    public void seed(int seed) {
        if (!isValid()) {
            return;
        }
        // Clamped to 0..15 because the seed fills one four-bit field of the colour, so 20 becomes
        // 15 and -3 becomes 0.
        this.seed = Math.max(0, Math.min(15, seed));
        applyItem();
        persist();
    }

    @Override
    public void moveTo(Location to, int ticks, Easing easing) {
        // A target in another world, or with no world, is ignored silently.
        if (!isValid() || to == null || to.getWorld() == null
                || !to.getWorld().equals(display.getWorld())) {
            return;
        }
        Location from = display.getLocation();
        move = new Tween(runtime.now(), Math.max(0, ticks), easing,
                new double[]{from.getX(), from.getY(), from.getZ()},
                new double[]{to.getX(), to.getY(), to.getZ()});
        // A zero-length tween samples at progress 1 and counts as done at once, so it is applied
        // and cleared now rather than on the next tick.
        if (ticks <= 0) {
            tickMove();
        }
    }

    @Override
    public void moveBy(Vector by, int ticks, Easing easing) {
        if (by == null) {
            return;
        }
        // Chains from a running move's target, so two moveBy calls of one block each during a move
        // end two blocks out, not one block from the midpoint.
        Location target = (move != null ? move.endLocation(display.getWorld())
                : display.getLocation()).add(by);
        moveTo(target, ticks, easing);
    }

    @Override
    public void turnTo(float pitch, float yaw, float roll, int ticks, Easing easing) {
        if (!isValid()) {
            return;
        }
        // The target array is yaw, pitch, roll, although the parameters arrive as pitch, yaw,
        // roll.
        turning = new Tween(runtime.now(), Math.max(0, ticks), easing,
                new double[]{turn[0], turn[1], turn[2]}, new double[]{yaw, pitch, roll});
        if (ticks <= 0) {
            tickTransform();
        }
    }

    @Override
    public void resize(double size, int ticks, Easing easing) {
        // A non-positive size is rejected before any tween starts.
        if (!isValid() || size <= 0.0) {
            return;
        }
        sizing = new Tween(runtime.now(), Math.max(0, ticks), easing, new double[]{this.size}, new double[]{size});
        if (ticks <= 0) {
            tickTransform();
        }
    }

    @Override
    public boolean isMoving() { return move != null || turning != null || sizing != null; }

    @Override
    public boolean play(String name) {
        if (!isValid()) {
            return false;
        }
        ObjectSequence found = runtime.catalogue().sequence(info.id(), name).orElse(null);
        if (found == null) {
            return false;
        }
        sequence = found;
        step = 0;
        // Nothing is performed here; the first step runs on the next tick() through runSequence.
        waitUntil = runtime.now();
        origin = display.getLocation();
        return true;
    }

    @Override public String playing() { return sequence == null ? null : sequence.name(); }

    @Override
    public void stop() {
        // The entity stays at the values sampled last, and persist stores these part-way values.
        sequence = null;
        move = null;
        turning = null;
        sizing = null;
        persist();
    }

    @Override
    public void remove() {
        sequence = null;
        // Unregisters from the runtime before the entity goes away.
        runtime.forget(this);
        display.remove();
    }

    // --- called by the runtime every tick -----------------------------------------------

    void tick() {
        if (move != null) {
            tickMove();
        }
        if (turning != null || sizing != null) {
            tickTransform();
        }
        // Checked only on runtime ticks divisible by 20; a state set at game time 1000 settles on
        // the first such tick after game time 4600.
        if (start >= 0L && runtime.now() % 20 == 0 && gameTime() - start > ObjectControls.SETTLE_AFTER) {
            settle();
        }
        // Runs after the tweens, so a tween a step starts with ticks above zero is first sampled
        // on the next tick.
        runSequence();
    }

    private void tickMove() {
        double[] at = move.sample(runtime.now());
        Location to = new Location(display.getWorld(), at[0], at[1], at[2]);
        Regions.move(display, to);
        // The sample is applied before clearing, so the last position shown is the one for the
        // final tick reached.
        if (move.done(runtime.now())) {
            move = null;
        }
    }

    private void tickTransform() {
        long now = runtime.now();
        if (turning != null) {
            double[] at = turning.sample(now);
            for (int i = 0; i < 3; i++) {
                turn[i] = (float) at[i];
            }
            if (turning.done(now)) {
                turning = null;
                // Persisted only when a tween ends, not on every sampled tick.
                persist();
            }
        }
        if (sizing != null) {
            size = sizing.sample(now)[0];
            if (sizing.done(now)) {
                sizing = null;
                persist();
            }
        }
        // Reapplied on every call, including the call that ends a tween, so the final values reach
        // the client.
        applyTransform(ObjectRuntime.MOVE_TICKS);
    }

    private void runSequence() {
        int guard = 0;
        // Caps the steps performed per tick at 64, so a sequence of zero-wait steps that restarts
        // cannot loop forever within one tick.
        while (sequence != null && runtime.now() >= waitUntil && guard++ < 64) {
            if (step >= sequence.steps().size()) {
                sequence = null;
                return;
            }
            // Advanced before perform so that a Restart step, which sets step to 0, is not
            // overwritten.
            ObjectSequence.Step current = sequence.steps().get(step++);
            // A false result ends this tick's run: the sequence was removed or restarted, or the
            // entity is no longer valid.
            if (!perform(current)) {
                return;
            }
        }
    }

    private boolean perform(ObjectSequence.Step step) {
        long now = runtime.now();
        if (step instanceof ObjectSequence.State s) {
            // Replay applies only when the named state is already current; an unknown name returns
            // -1, falls through to state(...), fails and is logged.
            if (s.replay() && info.state(s.state()).orElse(-1) == state) {
                replay();
            } else if (!state(s.state())) {
                runtime.log().warning("3D object " + id() + " has no state " + s.state()
                        + " (sequence " + sequence.name() + ").");
            }
        } else if (step instanceof ObjectSequence.Seed s) {
            seed(s.seed());
        } else if (step instanceof ObjectSequence.Move m) {
            // An absolute offset is taken from origin; otherwise the relative offset starts from
            // the running move's target or the current position.
            Location to = m.to() != null
                    ? origin.clone().add(m.to()[0], m.to()[1], m.to()[2])
                    : (move != null ? move.endLocation(display.getWorld()) : display.getLocation())
                            .add(m.by()[0], m.by()[1], m.by()[2]);
            moveTo(to, m.ticks(), m.easing());
            // A blocking step holds the sequence for the tween's length; an async step lets the
            // next step run in the same tick.
            if (!m.async()) {
                waitUntil = now + m.ticks();
            }
        } else if (step instanceof ObjectSequence.Turn t) {
            // Relative turns build on a running turn's target, in the same yaw, pitch, roll order;
            // a null axis keeps its base value.
            float[] base = turning != null ? turning.endFloats() : turn.clone();
            float yaw = t.yaw() == null ? base[0] : (t.by() ? base[0] + t.yaw() : t.yaw());
            float pitch = t.pitch() == null ? base[1] : (t.by() ? base[1] + t.pitch() : t.pitch());
            float roll = t.roll() == null ? base[2] : (t.by() ? base[2] + t.roll() : t.roll());
            turnTo(pitch, yaw, roll, t.ticks(), t.easing());
            if (!t.async()) {
                waitUntil = now + t.ticks();
            }
        } else if (step instanceof ObjectSequence.Resize r) {
            double base = sizing != null ? sizing.endFloats()[0] : size;
            // An explicit size wins; otherwise the base is multiplied, so a base of 0.5 with times
            // 2 gives 1.0.
            double newSize = r.size() != null ? r.size() : base * r.times();
            resize(newSize, r.ticks(), r.easing());
            if (!r.async()) {
                waitUntil = now + r.ticks();
            }
        } else if (step instanceof ObjectSequence.Wait w) {
            waitUntil = now + w.ticks();
        } else if (step instanceof ObjectSequence.Sound s) {
            if (!s.sound().isEmpty()) {
                display.getWorld().playSound(display.getLocation(), s.sound(), s.volume(), s.pitch());
            }
        } else if (step instanceof ObjectSequence.Command cmd) {
            Location at = display.getLocation();
            // Placeholders take three-decimal values formatted with Locale.ROOT, so x 12.5 becomes
            // "12.500" with a dot separator in every locale.
            String line = cmd.command()
                    .replace("{x}", String.format(Locale.ROOT, "%.3f", at.getX()))
                    .replace("{y}", String.format(Locale.ROOT, "%.3f", at.getY()))
                    .replace("{z}", String.format(Locale.ROOT, "%.3f", at.getZ()))
                    .replace("{world}", at.getWorld().getName())
                    .replace("{size}", String.format(Locale.ROOT, "%.3f", size));
            Regions.console(runtime.plugin(), line);
        } else if (step instanceof ObjectSequence.Settle) {
            settle();
        } else if (step instanceof ObjectSequence.Remove) {
            remove();
            return false;
        } else if (step instanceof ObjectSequence.Restart) {
            // runSequence returns after this, so the sequence starts again from its first step on
            // the next tick.
            this.step = 0;
            return false;
        }
        // An entity that became invalid during the step stops further steps.
        return isValid();
    }

    // --- persistence + visuals ----------------------------------------------------------

    void applyItem() {
        // start is world game time, the value ObjectControls.color reduces into the colour's time
        // field.
        int color = ObjectControls.color(state, previous, start, seed);
        display.setItemStack(runtime.items().item(info.model(), color));
    }

    /** Apply scale and rotation as a short interpolated transform. */
    void applyTransform(int interpolationTicks) {
        // Scale is twice the size, so size 0.5 renders at scale 1.0.
        float scale = (float) (size * 2.0D);
        // Yaw is negated about Y, then pitch is applied about X and roll about Z, in that order.
        Quaternionf rotation = new Quaternionf()
                .rotateY((float) Math.toRadians(-turn[0]))
                .rotateX((float) Math.toRadians(turn[1]))
                .rotateZ((float) Math.toRadians(turn[2]));
        Transformation next = new Transformation(new Vector3f(), rotation,
                new Vector3f(scale, scale, scale), new Quaternionf());
        display.setInterpolationDelay(1);
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(interpolationTicks);
        display.setTransformation(next);
    }

    /**
     * Same age test as tick(), but without the every-20-ticks limit.
     */
    void settleIfOld() {
        if (start >= 0L && gameTime() - start > ObjectControls.SETTLE_AFTER) {
            settle();
        }
    }

    void persist() {
        if (!display.isValid()) {
            return;
        }
        PersistentDataContainer pdc = display.getPersistentDataContainer();
        pdc.set(runtime.stateKey, PersistentDataType.INTEGER, state);
        pdc.set(runtime.previousKey, PersistentDataType.INTEGER, previous);
        pdc.set(runtime.startKey, PersistentDataType.LONG, start);
        pdc.set(runtime.seedKey, PersistentDataType.INTEGER, seed);
        pdc.set(runtime.sizeKey, PersistentDataType.DOUBLE, size);
        // Written in the comma-separated form the constructor parses back.
        pdc.set(runtime.turnKey, PersistentDataType.STRING, turn[0] + "," + turn[1] + "," + turn[2]);
    }

    private long gameTime() {
        return display.getWorld().getGameTime();
    }

    /** An eased tween over one component array. */
    private static final class Tween {
        final long begin;
        final int ticks;
        final Easing easing;
        final double[] from;
        final double[] to;

        Tween(long begin, int ticks, Easing easing, double[] from, double[] to) {
            this.begin = begin;
            this.ticks = ticks;
            this.easing = easing == null ? Easing.LINEAR : easing;
            this.from = from;
            this.to = to;
        }

        double[] sample(long now) {
            // Progress runs from 0 at begin to 1 at begin plus ticks, so begin 100, ticks 20 and
            // now 110 give 0.5; zero ticks give 1 at once.
            double t = ticks <= 0 ? 1.0D : (double) (now - begin) / ticks;
            double k = easing.apply(t);
            double[] out = new double[from.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = from[i] + (to[i] - from[i]) * k;
            }
            return out;
        }

        boolean done(long now) {
            // True once the full duration has passed.
            return now - begin >= ticks;
        }

        Location endLocation(World world) {
            return new Location(world, to[0], to[1], to[2]);
        }

        /**
         * Narrowed to float for the rotation fields and the resize base.
         */
        float[] endFloats() {
            float[] out = new float[to.length];
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) to[i];
            }
            return out;
        }
    }
}
