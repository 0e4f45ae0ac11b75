package ai.resourcepack.engine.api;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/** One set of custom armor: its name, which {@linkplain ArmorPiece pieces} it provides, and its pushed flag. */
public final class ArmorInfo {

    private final ContentId id;
    private final String name;
    private final Set<ArmorPiece> pieces;
    private final boolean pushed;

    private ArmorInfo(ContentId id, String name, Set<ArmorPiece> pieces, boolean pushed) {
        this.id = id;
        this.name = name;
        this.pieces = pieces;
        this.pushed = pushed;
    }

    /** Describes a set; a missing name falls back to the id. */
    public static ArmorInfo of(ContentId id, String name, Set<ArmorPiece> pieces, boolean pushed) {
        Objects.requireNonNull(id, "id");
        // EnumSet.copyOf rejects an empty collection that isn't itself an EnumSet, so empty or
        // null input takes the noneOf branch instead.
        Set<ArmorPiece> copy = pieces == null || pieces.isEmpty()
                ? EnumSet.noneOf(ArmorPiece.class) : EnumSet.copyOf(pieces);
        // A null or empty name falls back to the id's text. The piece set is a private copy, so
        // later changes to the caller's set don't show here.
        return new ArmorInfo(id, name == null || name.isEmpty() ? id.toString() : name,
                Collections.unmodifiableSet(copy), pushed);
    }

    /** The set's id. */
    public ContentId id() { return id; }

    /** The display name. */
    public String name() { return name; }

    /** The slots this set provides (unmodifiable). */
    public Set<ArmorPiece> pieces() { return pieces; }

    /** The pushed flag. */
    public boolean pushed() { return pushed; }

    @Override
    public String toString() {
        return "ArmorInfo[" + id + ", " + name + ", " + pieces + "]";
    }
}
