package ai.resourcepack.engine.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The knobs on a particle effect.
 * Build one with {@link #builder()}, change one with {@link #toBuilder()}.
 * <p><b>Looping.</b> Any of these turns looping on: a
 * {@linkplain Builder#loopFor(long) duration}, a {@linkplain Builder#loopTimes(int) number
 * of passes}, an {@linkplain Builder#until(String) expression that goes true}, a
 * {@linkplain Builder#whileTrue(String) condition that goes false}, or a
 * {@linkplain Builder#stopWhen(Predicate) Java check}.</p>
 *
 * @see VfxPlay
 * @see ContentId
 */
public final class VfxOptions {

    /** What happens to trailing particles when the effect ends. */
    public enum End {
        /** Let in-flight particles finish their own fade — no hard cut. */
        FINISH,
        /** Remove every spawned display the instant the loop ends. */
        CUT
    }

    /** The visibility behaviour of the effect. */
    public enum Viewers {
        /** Every player sees it. */
        EVERYONE,
        /** Only the caster sees it. */
        CASTER
    }

    /** A shared all-defaults instance: play once, fire-and-forget, everything default. */
    public static final VfxOptions DEFAULT = builder().build();

    /**
     * The loop flag is separate from the limits. A loop with every limit at 0 or null and no
     * stopWhen carries no stop rule.
     */
    private final boolean loop;
    private final long loopTicks;
    private final int loopTimes;
    private final String until;
    private final String whileTrue;
    private final Predicate<VfxPlay> stopWhen;
    private final int checkEvery;
    private final End end;
    private final double speed;
    private final double scale;
    private final double turn;
    private final double[] offset;
    private final Entity follow;
    private final Vehicle followVehicle;
    private final int delay;
    private final boolean vary;
    private final int seed;
    private final boolean sounds;
    private final double volume;
    private final Viewers viewers;
    private final Set<UUID> audience;
    private final String tag;

    private VfxOptions(final Builder b) {
        this.loop = b.loop;
        this.loopTicks = b.loopTicks;
        this.loopTimes = b.loopTimes;
        this.until = b.until;
        this.whileTrue = b.whileTrue;
        this.stopWhen = b.stopWhen;
        this.checkEvery = b.checkEvery;
        this.end = b.end;
        this.speed = b.speed;
        this.scale = b.scale;
        this.turn = b.turn;
        // Cloned so a builder that is changed and built again after this call cannot alter the
        // offset held by options already built.
        this.offset = b.offset.clone();
        this.follow = b.follow;
        this.followVehicle = b.followVehicle;
        this.delay = b.delay;
        this.vary = b.vary;
        this.seed = b.seed;
        this.sounds = b.sounds;
        this.volume = b.volume;
        this.viewers = b.viewers;
        // Kept null to mean no named audience. Otherwise it becomes an unmodifiable copy, so later
        // edits to the builder's set do not reach these options.
        this.audience = b.audience == null ? null : Set.copyOf(b.audience);
        this.tag = b.tag;
    }

    /** Start a new options builder with everything at its default. */
    public static Builder builder() {
        return new Builder();
    }

    /** Copy these options into a builder, ready for one knob changed. */
    public Builder toBuilder() {
        final Builder b = new Builder();
        b.loop = this.loop;
        b.loopTicks = this.loopTicks;
        b.loopTimes = this.loopTimes;
        b.until = this.until;
        b.whileTrue = this.whileTrue;
        b.stopWhen = this.stopWhen;
        b.checkEvery = this.checkEvery;
        b.end = this.end;
        b.speed = this.speed;
        b.scale = this.scale;
        b.turn = this.turn;
        // Cloned so that editing this builder's offset never touches the array inside these
        // options.
        b.offset = this.offset.clone();
        b.follow = this.follow;
        b.followVehicle = this.followVehicle;
        b.delay = this.delay;
        b.vary = this.vary;
        b.seed = this.seed;
        b.sounds = this.sounds;
        b.volume = this.volume;
        b.viewers = this.viewers;
        // Copied into a mutable LinkedHashSet because the stored set is unmodifiable, and the
        // builder needs its own set.
        b.audience = this.audience == null ? null : new LinkedHashSet<>(this.audience);
        b.tag = this.tag;
        return b;
    }

    /** @return whether the effect repeats */
    public boolean loop() {
        return this.loop;
    }

    /** @return the loop's length limit in ticks, or <code>0</code> for no limit */
    public long loopTicks() {
        return this.loopTicks;
    }

    /** @return the loop's repeat-count limit, or <code>0</code> for no limit */
    public int loopTimes() {
        return this.loopTimes;
    }

    /** @return the expression whose truth ends the loop, or <code>null</code> */
    public String until() {
        return this.until;
    }

    /** @return the expression that must stay true to keep looping, or <code>null</code> */
    public String whileTrue() {
        return this.whileTrue;
    }

    /** @return the custom stop check, or <code>null</code> */
    public Predicate<VfxPlay> stopWhen() {
        return this.stopWhen;
    }

    /** @return how often (in ticks) the expression and stop checks run */
    public int checkEvery() {
        return this.checkEvery;
    }

    /** @return the shutdown behaviour of these options */
    public End end() {
        return this.end;
    }

    /** @return the timeline speed multiplier */
    public double speed() {
        return this.speed;
    }

    /** @return the emitter scale multiplier */
    public double scale() {
        return this.scale;
    }

    /** @return the whole-effect rotation in degrees */
    public double turn() {
        return this.turn;
    }

    /** @return the relative offset as {@code {left, up, ahead}}; safe copy */
    public double[] offset() {
        // A fresh clone on every call, so writing into the returned array does not change these
        // options.
        return this.offset.clone();
    }

    /** @return the entity to ride along with, or <code>null</code> for a steady point */
    public Entity follow() {
        return this.follow;
    }

    /** @return the vehicle to ride along with, or <code>null</code> when not vehicle-bound */
    public Vehicle followVehicle() {
        return this.followVehicle;
    }

    /** @return the start delay in ticks */
    public int delay() {
        return this.delay;
    }

    /** @return whether each trailing particle gets a slightly different shape */
    public boolean vary() {
        return this.vary;
    }

    /** @return the seed for the vary roll */
    public int seed() {
        return this.seed;
    }

    /** @return whether the effect's sounds play */
    public boolean sounds() {
        return this.sounds;
    }

    /** @return the sound-volume multiplier (0 silent, 1 normal, capped at 4) */
    public double volume() {
        return this.volume;
    }

    /** @return who is shown the effect */
    public Viewers viewers() {
        return this.viewers;
    }

    /** @return the named player ids who see it, or <code>null</code> for everyone */
    public Set<UUID> audience() {
        // Not null here means a set built by Set.copyOf, which is unmodifiable; trying to add to
        // it throws UnsupportedOperationException.
        return this.audience;
    }

    /** @return the user tag, or <code>null</code> */
    public String tag() {
        return this.tag;
    }

    /**
     * Mutable, chainable builder for {@link VfxOptions}. The defaults are
     * quiet and calm: play once, fire-and-forget, no delay, nothing followed,
     * sounds on at full volume.
     */
    public static final class Builder {

        private boolean loop;
        private long loopTicks;
        private int loopTimes;
        private String until;
        private String whileTrue;
        private Predicate<VfxPlay> stopWhen;
        /**
         * Defaults to 20 ticks, which already sits inside the [1, 1200] range that checkEvery(int)
         * clamps to.
         */
        private int checkEvery = 20;
        private End end = End.FINISH;
        private double speed = 1.0;
        private double scale = 1.0;
        private double turn;
        private double[] offset = new double[] {0, 0, 0};
        private Entity follow;
        private Vehicle followVehicle;
        private int delay;
        private boolean vary;
        private int seed = 1;
        private boolean sounds = true;
        private double volume = 1;
        private Viewers viewers = Viewers.EVERYONE;
        private Set<UUID> audience;
        private String tag;

        private Builder() {
        }

        /** Loop with no stop rule. */
        public Builder loop() {
            // Only sets the flag. Limits and expressions stored earlier stay in place.
            this.loop = true;
            return this;
        }

        /** Play once. */
        public Builder once() {
            // Turns looping off but keeps any stored limits, expressions and stop check. A later
            // loop() or toBuilder() carries them along again.
            this.loop = false;
            return this;
        }

        /** Loop until this many ticks have passed. */
        public Builder loopFor(final long ticks) {
            this.loop = true;
            // A negative value becomes 0, which means no length limit, but looping still turns on.
            // For example, loopFor(-5) loops with no tick limit.
            this.loopTicks = Math.max(0, ticks);
            return this;
        }

        /** Loop until the effect has played this many times. */
        public Builder loopTimes(final int times) {
            this.loop = true;
            // As with loopFor, a negative count becomes 0, meaning no count limit, while the loop
            // flag is still set.
            this.loopTimes = Math.max(0, times);
            return this;
        }

        /** Loop until this expression turns <em>true</em>. */
        public Builder until(final String expression) {
            this.loop = true;
            // A null or blank expression clears until, but looping stays switched on.
            this.until = blank(expression);
            return this;
        }

        /** Keep looping while this expression stays <em>true</em>. */
        public Builder whileTrue(final String expression) {
            this.loop = true;
            this.whileTrue = blank(expression);
            return this;
        }

        /** Loop until this Java check returns <code>true</code> (sees the live {@link VfxPlay}). */
        public Builder stopWhen(final Predicate<VfxPlay> stop) {
            this.loop = true;
            this.stopWhen = stop;
            return this;
        }

        /** How often the expression and stop checks run. Clamped to [1, 1200]. */
        public Builder checkEvery(final int ticks) {
            // For example, 0 becomes 1 and 5000 becomes 1200.
            this.checkEvery = Math.max(1, Math.min(1200, ticks));
            return this;
        }

        /** What happens to trailing particles at shutdown. */
        public Builder end(final End end) {
            // Throws NullPointerException on null, so end is never null once built.
            this.end = Objects.requireNonNull(end, "end");
            return this;
        }

        /** Timeline speed multiplier. Clamped to [0.1, 10]. */
        public Builder speed(final double speed) {
            // NaN or an infinite value falls back to 1.0 and is not pushed to a bound. For
            // example, 20 gives 10, 0 gives 0.1, and NaN gives 1.0.
            this.speed = clamp(speed, 0.1, 10.0, 1.0);
            return this;
        }

        /** Emitter scale multiplier. Clamped to [0.1, 10]. */
        public Builder scale(final double scale) {
            this.scale = clamp(scale, 0.1, 10.0, 1.0);
            return this;
        }

        /** Rotate the whole effect by this many degrees. */
        public Builder turn(final double degrees) {
            // NaN and infinities become 0. Any finite value is kept as given, so 720 stays 720.
            this.turn = Double.isFinite(degrees) ? degrees : 0;
            return this;
        }

        /** Shift the spawn point. Each component clamped to ±64. */
        public Builder offset(final double left, final double up, final double ahead) {
            // A new array each call, so an offset array shared with built options is never written
            // in place.
            this.offset = new double[] {
                clamp(left, -64.0, 64.0, 0),
                clamp(up, -64.0, 64.0, 0),
                clamp(ahead, -64.0, 64.0, 0)
            };
            return this;
        }

        /** Stick to an entity. */
        public Builder follow(final Entity entity) {
            this.follow = entity;
            // Following an entity and following a vehicle exclude each other. Whichever follow
            // call comes last wins.
            this.followVehicle = null;
            return this;
        }

        /** Stick to a vehicle (its chassis). */
        public Builder follow(final Vehicle vehicle) {
            this.followVehicle = vehicle;
            // follow is set to the vehicle's chassis as it is at this call. A null vehicle clears
            // both fields.
            this.follow = vehicle == null ? null : vehicle.chassis();
            return this;
        }

        /** Start delay in ticks. Clamped to [0, 6000]. */
        public Builder delay(final int ticks) {
            // For example, -10 becomes 0 and 9000 becomes 6000.
            this.delay = Math.max(0, Math.min(6000, ticks));
            return this;
        }

        /** Each trailing particle gets a slightly different shape. */
        public Builder vary(final boolean vary) {
            this.vary = vary;
            return this;
        }

        /** Seed the vary roll for repeatable effects. */
        public Builder seed(final int seed) {
            this.seed = seed;
            return this;
        }

        /** Whether the effect's sounds play. */
        public Builder sounds(final boolean sounds) {
            this.sounds = sounds;
            return this;
        }

        /** Sound-volume multiplier (0 silent, 1 normal). Clamped to [0, 4]. */
        public Builder volume(final double volume) {
            // Non-finite input gives 1.0. For example, -1 gives 0 and 7 gives 4.
            this.volume = clamp(volume, 0.0, 4.0, 1.0);
            return this;
        }

        /** Who is shown the effect. */
        public Builder viewers(final Viewers viewers) {
            // Throws NullPointerException on null, so viewers is never null once built.
            this.viewers = Objects.requireNonNull(viewers, "viewers");
            return this;
        }

        /** Limit visibility to an explicit audience (snapshot of their ids). */
        public Builder audience(final Collection<? extends Player> players) {
            if (players == null) {
                this.audience = null;
                return this;
            }

            // Null players are skipped and repeats collapse to one id. An empty collection gives
            // an empty set, not null.
            final Set<UUID> ids = new LinkedHashSet<>();
            for (Player player : players) {
                if (player != null) {
                    ids.add(player.getUniqueId());
                }
            }

            this.audience = ids;
            return this;
        }

        /** Tag this effect. */
        public Builder tag(final String tag) {
            this.tag = blank(tag);
            return this;
        }

        /** @return the built options */
        public VfxOptions build() {
            return new VfxOptions(this);
        }

        private static String blank(final String value) {
            // Surrounding whitespace is trimmed. Whitespace-only input counts as absent and
            // becomes null.
            return value == null || value.isBlank() ? null : value.trim();
        }

        private static double clamp(final double value, final double lo, final double hi, final double def) {
            // def is returned as given and is not clamped. Every caller passes a default that
            // already lies inside its range.
            return Double.isFinite(value) ? Math.max(lo, Math.min(hi, value)) : def;
        }
    }
}
