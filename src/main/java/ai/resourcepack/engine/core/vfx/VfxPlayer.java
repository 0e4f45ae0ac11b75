/*
 * VfxPlayer turns a recipe into one frame per call of drawable sprite instances and sound events.
 * The constructor lays out each layer's copies and gives the layer its own playback rng and a
 * zeroed emission carry for each copy. Each step() first emits recipe sounds for the current tick.
 * It then visits every copy whose delayed window holds the tick, fires that copy's layer sounds,
 * and either builds one sprite instance or spawns motes. Finally it advances all live motes and
 * increments t. The motes, rngs, carries and moteSerial persist across calls, so steps must run in
 * order; jumpTo moves only the tick.
 */
package ai.resourcepack.engine.core.vfx;

import java.util.ArrayList;
import java.util.List;

/** Plays a VfxRecipe tick by tick. Every step advances the state one tick, and pure functions of the
 *  recipe's numbers turn that state into drawable frames (spawn point/velocity, easing, sprite level, face-motion). */
public final class VfxPlayer {

    /**
     * rot is a quaternion of four numbers, with identity {0,0,0,1}; level is the sprite's level
     * index; billboard is true for glow motes.
     */
    public record Instance(String id, String sprite, String palette, int level, double[] pos, double[] rot, double[] scale, boolean billboard) {}
    public record SoundEvent(String sound, double volume, double pitch, double[] at) {}
    /**
     * t is the tick the frame was built for, which is the value before step() increments it.
     */
    public record Frame(int t, List<Instance> instances, List<SoundEvent> sounds) {}

    // One resolved copy of a layer, read-only after setup. Its random numbers come from its own rng,
    // so copies never shift any particle randomness.
    private static final class Copy {
        double yaw; // degrees, around the y axis
        /**
         * Offset is added after the yaw rotation; radius pushes a point along local z before it;
         * delay shifts the layer window in ticks; scale multiplies sprite scale and is never below
         * 0.
         */
        double[] offset;
        double radius, delay, scale;
    }

    /**
     * p and v are the position and the velocity per tick; centre is the swirl axis, toward the
     * attractor or null, axis the tumble axis; age counts up toward life.
     */
    private static final class Mote {
        String id, kind, sprite, palette;
        double[] p, v, centre, toward, axis;
        int age, life;
        double w, len, gravity, drag, swirl, pull, spin, angle;
    }

    // Per-layer state: the recipe layer, its copies, its playback rng and the per-copy emission carry.
    private static final class Prepared {
        int index;
        VfxRecipe.Layer layer;
        List<Copy> copies;
        VfxMath.Mulberry rng;
        /**
         * Fractional emission left over from rate, kept per copy so emission builds up across
         * ticks.
         */
        double[] carry;
    }

    private static final double[] ORIGIN_UP = {0, 1, 0};
    private static final double[] Y = {0, 1, 0};

    private final VfxRecipe recipe;
    private final VfxData data = VfxData.get();

    private final List<Prepared> layers = new ArrayList<>();
    /**
     * Replaced each step by the motes that survived.
     */
    private List<Mote> motes = new ArrayList<>();
    /** Carried over by a whole-effect loop's next stepper, so mote ids never repeat within a play. */
    int moteSerial = 0;
    private int t = 0;

    public VfxPlayer(VfxRecipe recipe) {
        this(recipe, 1);
    }

    public VfxPlayer(VfxRecipe recipe, int seed) {
        this.recipe = recipe;
        for (int index = 0; index < recipe.layers.size(); index++) {
            Prepared p = new Prepared();
            p.index = index;
            p.layer = recipe.layers.get(index);
            p.copies = layoutCopies(p.layer, index);
            // The stream depends on both seed and layer index; with seed 1, layer 0 starts from
            // 48.0 and layer 1 from 104777.0.
            p.rng = new VfxMath.Mulberry(seed * 31.0 + index * 104729.0 + 17.0);
            p.carry = new double[p.copies.size()];
            layers.add(p);
        }
    }

    public int tick() { return t; }
    /**
     * step() never checks done(), so further calls still advance and draw the remaining motes.
     */
    public boolean done() { return t >= recipe.duration; }

    /**
     * Clamps to [0, duration]; motes, rngs and carries keep whatever earlier steps left in them.
     */
    public void jumpTo(int t) { this.t = Math.max(0, Math.min(recipe.duration, t)); }

    /**
     * Input is clamped to [0,1]; a null or unknown name is linear. "out" at 0.5 gives 0.875;
     * "back" overshoots, 0.8 giving about 1.053; "step" stays 0 until x reaches 1.
     */
    private static double ease(String e, double x) {
        x = Math.max(0, Math.min(1, x));
        if (e == null) return x;
        switch (e) {
            case "in": return x * x * x;
            case "out": return 1 - VfxMath.pow(1 - x, 3);
            case "inout": return x < 0.5 ? 4 * x * x * x : 1 - VfxMath.pow(-2 * x + 2, 3) / 2;
            case "back": {
                double c = 1.9;
                return 1 + (c + 1) * VfxMath.pow(x - 1, 3) + c * VfxMath.pow(x - 1, 2);
            }
            case "step": return x >= 1 ? 1 : 0;
            default: return x;
        }
    }

    /**
     * Two scalars stay a scalar; a scalar paired with a vector is spread to three equal
     * components.
     */
    private static double[] lerp(double[] a, double[] b, double f) {
        if (a.length == 1 && b.length == 1) return new double[] { a[0] + (b[0] - a[0]) * f };
        double[] va = a.length == 1 ? new double[] { a[0], a[0], a[0] } : a;
        double[] vb = b.length == 1 ? new double[] { b[0], b[0], b[0] } : b;
        return new double[] { va[0] + (vb[0] - va[0]) * f, va[1] + (vb[1] - va[1]) * f, va[2] + (vb[2] - va[2]) * f };
    }

    /** Constant or keyframed (eased, last value held) value at a layer-local tick; the fallback when there is no track. */
    static double[] sample(VfxRecipe.Track track, double lt, double[] fallback) {
        if (track == null) return fallback;
        if (!track.keyed()) return track.constant;
        // Before the first key the first value holds; returned arrays are the track's own, not
        // copies.
        if (lt <= track.times[0]) return track.values[0];
        for (int i = 1; i < track.times.length; i++) {
            if (lt <= track.times[i]) {
                double span = track.times[i] - track.times[i - 1];
                // eases[i] shapes the segment ending at key i; a zero-length span jumps to the
                // later value. With times {0,10}, values {0},{2} and no ease, lt 5 gives f 0.5 and
                // value 1.
                double f = span <= 0 ? 1 : ease(track.eases[i], (lt - track.times[i - 1]) / span);
                return lerp(track.values[i - 1], track.values[i], f);
            }
        }
        return track.values[track.values.length - 1];
    }

    /** Expand one layer into its deterministic sub-copies (VfxRecipe.Copies). Draw order fixed:
     *  sx, sy, sz, rand-yaw, jitter per slot. Never touches the per-layer playback rng. */
    private static List<Copy> layoutCopies(VfxRecipe.Layer layer, int index) {
        VfxRecipe.Copies c = layer.copies;
        List<Copy> out = new ArrayList<>();
        if (c == null) {
            Copy one = new Copy();
            one.offset = new double[] { 0, 0, 0 };
            one.scale = 1;
            out.add(one);
            return out;
        }
        // Seeded from copies.seed, else from the layer index, so the layout never depends on the
        // playback seed.
        VfxMath.Mulberry r = new VfxMath.Mulberry(c.seed != null ? c.seed.intValue() : 1000.0 + index * 7919.0);
        // A full circle divides by count so the last copy does not land on the first: arc 0..360
        // with count 4 gives yaws 0, 90, 180, 270, while arc 0..90 with count 3 gives 0, 45, 90.
        boolean full = c.arc != null && java.lang.Math.abs(c.arc[1] - c.arc[0]) >= 359.999;
        for (int i = 0; i < c.count; i++) {
            // All five draws happen in every slot, even unused ones, so turning an option on or
            // off leaves the other values unchanged.
            double sx = r.next() * 2 - 1, sy = r.next() * 2 - 1, sz = r.next() * 2 - 1, ry = r.next(), rj = r.next();
            double f = c.count == 1 ? 0 : (double) i / (full ? c.count : c.count - 1);
            // randomYaw overrides arc; with neither set, yaw is 0.
            double yaw = c.randomYaw ? ry * 360.0 : (c.arc != null ? c.arc[0] + (c.arc[1] - c.arc[0]) * f : 0.0);
            double[] scatter = c.scatter != null ? c.scatter : new double[] { 0, 0, 0 };
            double[] step = c.step != null ? c.step : new double[] { 0, 0, 0 };
            Copy copy = new Copy();
            copy.yaw = yaw;
            copy.offset = new double[] { sx * scatter[0] + step[0] * i, sy * scatter[1] + step[1] * i, sz * scatter[2] + step[2] * i };
            copy.radius = c.radius != null ? c.radius : 0.0;
            // Stagger grows linearly with the slot, while jitter adds a rounded random part; with
            // stagger 2, jitter 3 and rj 0.4, slot 2 gets 4 plus round(1.2).
            copy.delay = (c.stagger != null ? c.stagger : 0.0) * i
                    + VfxMath.round(rj * (c.jitter != null ? c.jitter : 0.0));
            // Clamped at 0, so a negative scaleStep bottoms out at zero and the scale cull then
            // drops that copy's sprite.
            copy.scale = java.lang.Math.max(0, 1 + (c.scaleStep != null ? c.scaleStep : 0.0) * i);
            out.add(copy);
        }
        return out;
    }

    /** Moves a layer-local point into the copy: pushed out by its radius, turned by its yaw around y, then offset. */
    private static double[] copyPoint(Copy copy, double[] p) {
        // Radius is applied before the yaw, so copies with a radius sit on a circle around the y
        // axis.
        return VfxMath.add(copy.offset,
                VfxMath.quatRotate(VfxMath.quatAxis(Y, copy.yaw * VfxMath.DEG),
                        new double[] { p[0], p[1], p[2] + copy.radius }));
    }

    private static double[] copyQuat(Copy copy, double[] q) {
        return copy.yaw != 0 ? VfxMath.quatMul(VfxMath.quatAxis(Y, copy.yaw * VfxMath.DEG), q) : q;
    }

    /** Spawn point in the layer's local frame before anything is attached. */
    private static double[] spawnPoint(VfxRecipe.Layer layer, VfxMath.Mulberry r) {
        double[] at = layer.at != null ? layer.at : ORIGIN_UP;
        double[] s = layer.size != null ? layer.size : new double[] { 1, 1, 1 };
        switch (layer.shape) {
            case "sphere": {
                double[] d = VfxMath.randomDir(r);
                // The cube root of a uniform draw fills the ellipsoid evenly by volume; the disc
                // uses a square root for even area, and the ring stays on its edge in the xz
                // plane.
                double k = StrictMath.cbrt(r.next());
                return VfxMath.add(at, new double[] { d[0] * s[0] * k, d[1] * s[1] * k, d[2] * s[2] * k });
            }
            case "ring": {
                double a = r.next() * java.lang.Math.PI * 2;
                return VfxMath.add(at, new double[] { StrictMath.sin(a) * s[0], 0, StrictMath.cos(a) * s[2] });
            }
            case "disc": {
                double a = r.next() * java.lang.Math.PI * 2;
                double k = java.lang.Math.sqrt(r.next());
                return VfxMath.add(at, new double[] { StrictMath.sin(a) * s[0] * k, 0, StrictMath.cos(a) * s[2] * k });
            }
            case "box":
                return VfxMath.add(at, new double[] { (r.next() * 2 - 1) * s[0], (r.next() * 2 - 1) * s[1], (r.next() * 2 - 1) * s[2] });
            // Any other shape spawns exactly at the anchor.
            default:
                return at;
        }
    }

    /** Spawn velocity: spread between the layer's own dir and a random direction, scaled by speed. */
    private static double[] spawnVelocity(VfxRecipe.Layer layer, double[] from, VfxMath.Mulberry r) {
        double[] speed = layer.speed != null ? layer.speed : new double[] { 0.10, 0.30 };
        double k = speed[0] + r.next() * (speed[1] - speed[0]);
        // Drawn even when unused, so each spawn consumes the same number of rng values.
        double[] any = VfxMath.randomDir(r);
        // The direction is the layer's dir, else outward from the anchor, else random when the
        // point sits on the anchor.
        double[] base = layer.dir != null ? layer.dir
                : (VfxMath.length(VfxMath.sub(from, layer.at != null ? layer.at : ORIGIN_UP)) > 1e-4
                ? VfxMath.sub(from, layer.at != null ? layer.at : ORIGIN_UP) : any);
        double bl = VfxMath.length(base);
        double[] b = VfxMath.mul(base, 1.0 / (bl == 0 ? 1 : bl));
        // spread 0 keeps the base direction and 1 takes the random one; the result is then
        // rescaled to length k.
        double[] d = new double[] { b[0] + (any[0] - b[0]) * layer.spread, b[1] + (any[1] - b[1]) * layer.spread, b[2] + (any[2] - b[2]) * layer.spread };
        double dl = VfxMath.length(d);
        return VfxMath.mul(d, k / (dl == 0 ? 1 : dl));
    }

    public Frame step() {
        int t = this.t;
        List<Instance> instances = new java.util.ArrayList<>();
        List<SoundEvent> sounds = new java.util.ArrayList<>();

        // Recipe-level sounds ride t directly: they play once at their own tick, outside every layer's window.
        if (recipe.sounds != null) {
            for (VfxRecipe.Sound s : recipe.sounds) {
                // Exact tick match, so jumping past a sound's tick skips it.
                if (s.t == t) {
                    sounds.add(new SoundEvent(s.sound, s.volume != null ? s.volume : 1,
                            s.pitch != null ? s.pitch : 1, s.at != null ? s.at : ORIGIN_UP));
                }
            }
        }

        for (Prepared prepared : layers) {
            VfxRecipe.Layer layer = prepared.layer;
            // The window is [start, end) in layer-local ticks, shifted per copy by its delay.
            int life = layer.end - layer.start;
            for (int ci = 0; ci < prepared.copies.size(); ci++) {
                Copy copy = prepared.copies.get(ci);
                double lt = t - layer.start - copy.delay;
                if (lt < 0 || lt >= life) continue;
                // A sound fires once at its tick, before any flicker cull can eat the sprite frame.
                if (layer.sounds != null) {
                    for (VfxRecipe.Sound s : layer.sounds) {
                        // Exact equality, so with a fractional delay the sound fires only if lt
                        // lands exactly on s.t.
                        if (s.t != lt) continue;
                        // The position is the sound's own point, else the sprite's sampled
                        // position, else the mote anchor, then moved into the copy.
                        double[] local = s.at != null ? s.at
                                : (!layer.motes ? sample(layer.pos, lt, new double[] { 0, 0, 0 })
                                : (layer.at != null ? layer.at : ORIGIN_UP));
                        sounds.add(new SoundEvent(s.sound, s.volume != null ? s.volume : 1,
                                s.pitch != null ? s.pitch : 1, copyPoint(copy, local)));
                    }
                }
                if (!layer.motes) {
                    Instance inst = spriteInstance(prepared, layer, copy, ci, lt, t);
                    if (inst != null) instances.add(inst); // null when culled by flicker, zero scale or full fade
                } else {
                    // Instances built so far this frame count against the live cap.
                    emit(prepared, layer, copy, ci, lt, instances.size());
                }
            }
        }

        List<Mote> kept = new java.util.ArrayList<>();
        for (Mote m : motes) {
            // Age rises before moving, so a mote with life L is drawn L-1 times; a mote spawned
            // this step already moves and draws at age 1.
            if (++m.age >= m.life) continue; // hard tick cap: no mote ever renders past its own life
            if (m.toward != null) {
                double[] d = VfxMath.sub(m.toward, m.p);
                double dl = VfxMath.length(d);
                if (dl < 0.5) continue; // absorbed at the attractor
                // pull acts as a constant-size acceleration toward the attractor, whatever the
                // distance.
                m.v = VfxMath.add(m.v, VfxMath.mul(d, m.pull / dl));
            }
            m.p = VfxMath.add(m.p, m.v);
            if (m.swirl != 0) { // orbit the vertical axis through the centre
                double rx = m.p[0] - m.centre[0], rz = m.p[2] - m.centre[2];
                double rl = VfxMath.hypot(rx, rz);
                // Moves swirl units perpendicular to the radius in the xz plane; height is
                // unchanged.
                if (rl > 1e-4) m.p = new double[] { m.p[0] + rz / rl * m.swirl, m.p[1], m.p[2] - rx / rl * m.swirl };
            }
            // The new velocity applies from the next tick; gravity is removed before drag scales
            // it.
            m.v = new double[] { m.v[0] * m.drag, (m.v[1] - m.gravity) * m.drag, m.v[2] * m.drag };
            kept.add(m);

            double f = (double) m.age / m.life;
            int level = data.level(m.sprite, f);
            if ("glow".equals(m.kind)) {
                // Glow faces the camera with identity rotation and shrinks linearly to 40% of w at
                // end of life.
                instances.add(new Instance(m.id, m.sprite, m.palette, level, m.p,
                        new double[] { 0, 0, 0, 1 }, VfxMath.mul(new double[] { 1, 1, 1 }, m.w * (1 - f * 0.6)), true));
            } else if ("streak".equals(m.kind)) {
                double speed = VfxMath.length(m.v);
                // Length grows with speed, capped at 1.6 len; speed 0 gives 0.35 len and speed 0.2
                // gives 0.85 len.
                double l = m.len * java.lang.Math.min(1.6, 0.35 + speed * 2.5);
                instances.add(new Instance(m.id, m.sprite, m.palette, level, m.p,
                        VfxMath.quatAlong(m.v), new double[] { m.w, l, m.w }, false));
            } else {
                // Other kinds tumble about a random axis and shrink by 1 - f², reaching zero at
                // end of life.
                m.angle += m.spin;
                instances.add(new Instance(m.id, m.sprite, m.palette, level, m.p,
                        VfxMath.quatAxis(m.axis, m.angle), VfxMath.mul(new double[] { 1, 1, 1 }, m.w * (1 - f * f)), false));
            }
        }
        motes = kept;
        // Incremented after building, so the frame reports the tick it was built for.
        this.t++;
        return new Frame(t, instances, sounds);
    }

    // One sprite copy this tick, or null when flicker, a vanishing scale or a full fade culls it.
    private Instance spriteInstance(Prepared prepared, VfxRecipe.Layer layer, Copy copy, int ci, double lt, int t) {
        // hash3 depends only on layer, copy and tick, so a replay culls the same frames; flicker
        // sets the culled share.
        if (layer.flicker != null && layer.flicker != 0
                && VfxMath.hash3(prepared.index, ci, t) < layer.flicker) return null;

        double[] local = sample(layer.pos, lt, new double[] { 0, 0, 0 });
        double[] pos = copyPoint(copy, local);
        double[] euler = sample(layer.rot, lt, new double[] { 0, 0, 0 });
        double[] spin = layer.spin != null ? layer.spin : new double[] { 0, 0, 0 };
        // Spin rates per tick, multiplied by lt, are composed after the keyed rotation.
        double[] turn = (spin[0] != 0 || spin[1] != 0 || spin[2] != 0)
                ? VfxMath.quatMul(VfxMath.quatEuler(euler),
                VfxMath.quatEuler(new double[] { spin[0] * lt, spin[1] * lt, spin[2] * lt }))
                : VfxMath.quatEuler(euler);

        if (layer.faceMotion) {
            // Face the sampled local velocity (central difference).
            double[] ahead = sample(layer.pos, lt + 1, local);
            double[] behind = sample(layer.pos, lt - 1, local);
            double[] vel = VfxMath.sub(ahead, behind);
            if (VfxMath.length(vel) > 1e-5) turn = VfxMath.quatMul(VfxMath.quatAlong(vel), turn);
        }
        // Copy yaw comes last, so face-motion is worked out in the layer's own frame.
        double[] rot = copyQuat(copy, turn);

        double[] raw = sample(layer.scale, lt, new double[] { 1 });
        double[] scale = raw.length == 1
                ? new double[] { raw[0] * copy.scale, raw[0] * copy.scale, raw[0] * copy.scale }
                : VfxMath.mul(raw, copy.scale);
        // Culled only when all three components are tiny.
        if (scale[0] <= 0.001 && scale[1] <= 0.001 && scale[2] <= 0.001) return null;

        double fade = sample(layer.fade, lt, new double[] { 0 })[0];
        if (fade >= 1) return null;

        VfxData.Sprite info = data.spriteOf(layer.sprite);
        // shuffle picks a hashed level each tick; otherwise the level follows fade.
        int level = layer.shuffle
                ? (int) java.lang.Math.floor(VfxMath.hash3(prepared.index + 77, ci, t) * info.levels())
                : data.level(layer.sprite, fade);
        // The id stays the same for each layer and copy across frames.
        return new Instance("l" + prepared.index + "c" + ci, layer.sprite,
                info.colour() ? (layer.palette != null ? layer.palette : "sun") : null,
                level, pos, rot, scale, layer.billboard);
    }

    private void emit(Prepared prepared, VfxRecipe.Layer layer, Copy copy, int ci, double lt, int drawn) {
        // Burst fires only on the tick where lt is exactly zero.
        int n = (lt == 0 ? (layer.burst != null ? layer.burst.intValue() : 0) : 0);
        if (layer.rate != null && layer.rate != 0) {
            // Rate 0.3 emits nothing for three ticks (0.3, 0.6, 0.9), then one on the fourth,
            // leaving about 0.2.
            prepared.carry[ci] += layer.rate;
            double whole = java.lang.Math.floor(prepared.carry[ci]);
            prepared.carry[ci] -= whole;
            n += (int) whole;
        }
        // One rng serves every copy of the layer, so copy order shifts the values each copy draws.
        VfxMath.Mulberry r = prepared.rng;
        String sprite = VfxRecipe.moteSprite(layer);
        String palette = data.spriteOf(sprite).colour() ? (layer.palette != null ? layer.palette : "sun") : null;
        double[] scale = layer.moteScale != null ? layer.moteScale : new double[] { 0.15, 0.35 };
        double[] life = layer.life != null ? layer.life : new double[] { 10, 20 };
        int live = data.limits().live();
        for (int i = 0; i < n; i++) {
            // The cap counts live motes plus this frame's instances; hitting it drops the rest of
            // n, and the carry already spent is not restored.
            if (motes.size() + drawn >= live) return; // hard live cap
            double[] sp = spawnPoint(layer, r);
            double[] v = spawnVelocity(layer, sp, r);
            Mote m = new Mote();
            m.id = "m" + (moteSerial++);
            m.kind = layer.kind;
            m.sprite = sprite;
            m.palette = palette;
            m.p = copyPoint(copy, sp);
            // Velocity is only turned by the copy yaw; offset and radius apply to positions alone.
            m.v = VfxMath.quatRotate(VfxMath.quatAxis(Y, copy.yaw * VfxMath.DEG), v);
            m.age = 0;
            m.life = (int) VfxMath.round(life[0] + r.next() * (life[1] - life[0]));
            m.w = scale[0] + r.next() * (scale[1] - scale[0]);
            m.len = layer.length != null ? layer.length : 1.2;
            m.gravity = layer.gravity != null ? layer.gravity : 0.0;
            m.drag = layer.drag;
            m.swirl = layer.swirl != null ? layer.swirl : 0.0;
            // The swirl centre is the anchor moved into the copy.
            m.centre = copyPoint(copy, layer.at != null ? layer.at : ORIGIN_UP);
            m.toward = layer.toward != null ? copyPoint(copy, layer.toward) : null;
            m.pull = layer.pull != null ? layer.pull : 0.05;
            // Axis and spin are drawn for every kind, keeping the rng draw count per mote fixed.
            m.axis = VfxMath.randomDir(r);
            m.spin = 0.15 + r.next() * 0.35;
            motes.add(m);
        }
    }
}
