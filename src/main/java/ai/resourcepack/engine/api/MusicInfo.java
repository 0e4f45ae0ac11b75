package ai.resourcepack.engine.api;

import java.util.List;
import java.util.Objects;

/** A music entry: the tracks it plays and how it advances between them. */
public final class MusicInfo {

    private final ContentId id;
    private final List<ContentId> tracks;
    private final boolean shuffle;
    private final boolean loop;
    private final double gap;
    private final boolean vanilla;
    private final int priority;
    private final boolean placed;

    /**
     * Private, so of is the only way in, and it applies the copying and clamping.
     */
    private MusicInfo(
        final ContentId id,
        final List<ContentId> tracks,
        final boolean shuffle,
        final boolean loop,
        final double gap,
        final boolean vanilla,
        final int priority,
        final boolean placed
    ) {
        this.id = id;
        this.tracks = tracks;
        this.shuffle = shuffle;
        this.loop = loop;
        this.gap = gap;
        this.vanilla = vanilla;
        this.priority = priority;
        this.placed = placed;
    }

    /** Describes a music entry; a negative gap becomes zero. */
    public static MusicInfo of(
        final ContentId id,
        final List<ContentId> tracks,
        final boolean shuffle,
        final boolean loop,
        final double gap,
        final boolean vanilla,
        final int priority,
        final boolean placed
    ) {
        // List.copyOf throws on a null track list or a null track and detaches the list from the
        // caller. A gap of -2.5 becomes 0, but Math.max passes NaN through as NaN. Priority is
        // stored unchecked.
        return new MusicInfo(
            Objects.requireNonNull(id, "id"),
            List.copyOf(tracks),
            shuffle,
            loop,
            Math.max(0d, gap),
            vanilla,
            priority,
            placed
        );
    }

    /** The entry's id. */
    public ContentId id() { return this.id; }

    /** The tracks it plays, in order. */
    public List<ContentId> tracks() { return this.tracks; }

    /** Whether it shuffles its tracks. */
    public boolean shuffle() { return this.shuffle; }

    /** Whether it loops its tracks. */
    public boolean loop() { return this.loop; }

    /** The gap between tracks. */
    public double gap() { return this.gap; }

    /** The vanilla flag. */
    public boolean vanilla() { return this.vanilla; }

    /** The priority. */
    public int priority() { return this.priority; }

    /** The placed flag. */
    public boolean placed() { return this.placed; }

    /**
     * Shows only the id and the track count. Flags and gap are left out.
     */
    @Override
    public String toString() { return this.id + " (" + this.tracks.size() + " tracks)"; }
}
