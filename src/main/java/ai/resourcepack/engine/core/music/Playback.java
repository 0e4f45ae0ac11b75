package ai.resourcepack.engine.core.music;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.MusicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

/**
 * One player's music: which track they are hearing, which is next, and when to start it.
 *
 * <p>A track with a negative (unknown) length is skipped; one with a zero length plays until the music
 * changes or stops, since no next track ever comes due.
 *
 * <p>Pure, with the clock, the randomness and the length lookup handed in.
 */
final class Playback {

    /** A time that never comes. */
    static final long NEVER = Long.MAX_VALUE;

    /**
     * What advancing asks to be done, in order: stop the ending track, then play the next one.
     */
    record Step(ContentId stop, ContentId play) {

        static final Step NOTHING = new Step(null, null);
    }

    /** What is being played, {@code null} when nothing is. */
    private MusicInfo music;
    /** The order it is playing in, refilled when the tracks run out. */
    private List<ContentId> order = List.of();
    /** Which of {@link #order} is the current track, {@code -1} before the first. */
    private int position;
    /** The track playing, {@code null} while none is. */
    private ContentId track;
    /** The tick from which the next track may be started, {@link #NEVER} while one is playing for good. */
    private long due = NEVER;

    MusicInfo music() {
        return music;
    }

    ContentId track() {
        return track;
    }

    /**
     * The decision for the tick at {@code now}, given what the player should now be hearing.
     *
     * @param wanted what the player should hear, {@code null} for none
     * @param length the length of a track in seconds, {@code < 0} when not known
     */
    Step advance(final MusicInfo wanted, final long now, final ToDoubleFunction<ContentId> length,
                 final Random random) {
        if (wanted == null) {
            return silence();
        }
        // Compared by identity, so a different MusicInfo object with the same id still restarts
        // from the top.
        if (music != wanted) {
            //   A different piece of music: stop the current track and start the new music from the top.
            final ContentId stopping = track;
            this.music = wanted;
            this.order = shuffled(wanted, random, null);
            this.position = -1;
            this.track = null;
            // Due now, so the first track of the new music starts on this same call.
            this.due = now;
            final Step next = next(now, length, random);
            // Stopping comes from here; the step from next() never stops anything itself.
            return new Step(stopping, next.play());
        }
        // NEVER keeps this true for good, so a zero-length track or finished non-looping music
        // holds until the music changes.
        if (now < due) {
            return Step.NOTHING;
        }
        return next(now, length, random);
    }

    /** Stop the current track and move on to the next one. */
    Step skip(final long now, final ToDoubleFunction<ContentId> length, final Random random) {
        if (music == null) {
            return Step.NOTHING;
        }
        final ContentId stopping = track;
        // Skipping ignores due and starts the next track at once.
        final Step next = next(now, length, random);
        return new Step(stopping, next.play());
    }

    /** Forget what's playing and stop the current track. */
    Step silence() {
        final ContentId stopping = track;
        this.music = null;
        this.order = List.of();
        this.track = null;
        this.due = NEVER;
        return stopping == null ? Step.NOTHING : new Step(stopping, null);
    }

    private Step next(final long now, final ToDoubleFunction<ContentId> length, final Random random) {
        // At most order.size() + 1 steps, enough to wrap once. With every track of unknown length,
        // this ends instead of spinning forever.
        for (int tried = 0; tried <= order.size(); tried++) {
            position++;
            if (position >= order.size()) {
                // Non-looping music ends here. The music stays set while no track plays, so the
                // player keeps its Playback until the music changes.
                if (!music.loop()) {
                    this.track = null;
                    this.due = NEVER;
                    return Step.NOTHING;
                }
                //   Start a new cycle, reshuffled when shuffling.
                order = shuffled(music, random, track);
                position = 0;
                if (order.isEmpty()) {
                    break;
                }
            }
            final ContentId candidate = order.get(position);
            final double seconds = length.applyAsDouble(candidate);
            if (seconds < 0d) {
                continue;
            }
            this.track = candidate;
            //   A zero length never comes due; otherwise the next track is due after this one and the gap.
            this.due = seconds > 0d ? now + ticks(seconds) + ticks(music.gap()) : NEVER;
            return new Step(null, candidate);
        }
        this.track = null;
        this.due = NEVER;
        return Step.NOTHING;
    }

    private static List<ContentId> shuffled(final MusicInfo music, final Random random, final ContentId last) {
        // Unshuffled music plays the tracks list itself, in its given order.
        if (!music.shuffle() || music.tracks().size() < 2) {
            return music.tracks();
        }
        final List<ContentId> out = new ArrayList<>(music.tracks());
        Collections.shuffle(out, random);
        //   Avoid the same track twice running across the join between two cycles.
        if (out.get(0).equals(last)) {
            // Swaps with a random index from 1 to size - 1, never with 0 itself.
            Collections.swap(out, 0, 1 + random.nextInt(out.size() - 1));
        }
        return List.copyOf(out);
    }

    private static long ticks(final double seconds) {
        // Rounds to the nearest tick, so 0.03 seconds gives 1 tick. Negative seconds give 0.
        return Math.max(0L, Math.round(seconds * 20.0));
    }
}
