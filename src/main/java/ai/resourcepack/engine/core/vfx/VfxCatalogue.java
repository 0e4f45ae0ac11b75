package ai.resourcepack.engine.core.vfx;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.VfxInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Where the particle catalogue lives.
 *
 * <p>Holds the authored entries, replaced as a whole, and reads the studio's
 * entries from a supplier each time. Authored entries win over studio ones.</p>
 */
public final class VfxCatalogue {

    /** Replaced as a whole: the authored entries. */
    private volatile Map<ContentId, VfxEntry> authored = Map.of();

    private final Supplier<Map<ContentId, VfxEntry>> studio;

    /** The studio supplier may be {@code null}, or supply {@code null}, for none. */
    public VfxCatalogue(Supplier<Map<ContentId, VfxEntry>> studio) {
        this.studio = studio;
    }

    /** Replace the authored set. */
    public void replaceAuthored(Map<ContentId, VfxEntry> effects) {
        // Map.copyOf refuses null maps, keys and values and detaches the set from later changes to
        // the argument; the single volatile write means readers see the old set or the new one
        // whole.
        this.authored = Map.copyOf(effects);
    }

    /** The authored entries only. */
    public Map<ContentId, VfxEntry> authored() {
        return this.authored;
    }

    /** The studio's share, read fresh every time it is asked. */
    private Map<ContentId, VfxEntry> studio() {
        // The supplier is called on every lookup, so two calls may see different studio entries.
        Map<ContentId, VfxEntry> got = this.studio == null
                ? null
                : this.studio.get();
        return got == null
                ? Map.of()
                : got;
    }

    /** Every known effect id, authored and studio, sorted by id. */
    public List<ContentId> ids() {
        List<ContentId> out = new ArrayList<>(authored.keySet());
        for (ContentId id : studio().keySet()) {
            // An id present in both is listed once.
            if (!out.contains(id)) {
                out.add(id);
            }
        }
        // Sorted by text form, so "a:z" comes before "b:a".
        out.sort(Comparator.comparing(ContentId::toString));
        return out;
    }

    /** The entry for an exact id, wherever it came from. */
    public Optional<VfxEntry> entry(ContentId id) {
        // Maps made by Map.of and Map.copyOf throw on a null key, so null is answered here.
        if (id == null) {
            return Optional.empty();
        }
        VfxEntry own = authored.get(id);
        return own != null
                ? Optional.of(own)
                : Optional.ofNullable(studio().get(id));
    }

    /** The lighter info, for a screen that only lists. */
    public Optional<VfxInfo> info(ContentId id) {
        return entry(id).map(VfxEntry::info);
    }

    /**
     * Resolve a name as typed: a full id, or a bare path. A path matching several
     * ids resolves to the one with the smallest id.
     */
    public Optional<VfxEntry> find(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        // Anything with a colon is taken as a full id; if it does not parse, no path lookup is
        // tried.
        if (wanted.contains(":")) {
            return ContentId.parse(wanted).flatMap(this::entry);
        }
        // Authored entries win a path match, as they win an exact id.
        Optional<VfxEntry> own = byPath(authored, wanted);
        return own.isPresent()
                ? own
                : byPath(studio(), wanted);
    }

    private static Optional<VfxEntry> byPath(Map<ContentId, VfxEntry> effects, String path) {
        // With "a:fire" and "b:fire" both present, the path "fire" finds "a:fire".
        return effects.entrySet().stream()
                .filter(e -> e.getKey().path().equals(path))
                .min(Comparator.comparing(e -> e.getKey().toString()))   // stable, so lookup does not depend on iteration order
                .map(Map.Entry::getValue);
    }
}
