/*
 * Read-only view over a map of stinger entries that is fetched from the supplier on every call, so
 * each lookup sees the supplier's current result. ids sorts the keys by their string form, entry
 * looks one up by id, and find resolves a typed name either as a full id or as a bare path.
 */
package ai.resourcepack.engine.core.stinger;

import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public final class StingerCatalogue {
    private final Supplier<Map<ContentId, StingerEntry>> studio;

    public StingerCatalogue(Supplier<Map<ContentId, StingerEntry>> studio) {
        this.studio = studio;
    }

    private Map<ContentId, StingerEntry> all() {
        Map<ContentId, StingerEntry> got = (studio == null) ? null : studio.get();
        // A missing supplier, or one that returns null, behaves as an empty catalogue.
        return (got == null) ? Map.of() : got;
    }

    public List<ContentId> ids() {
        List<ContentId> out = new ArrayList<>(all().keySet());
        out.sort(Comparator.comparing(ContentId::toString));
        return out;
    }

    public Optional<StingerEntry> entry(ContentId id) {
        return id == null ? Optional.empty() : Optional.ofNullable(all().get(id));
    }

    public Optional<StingerEntry> find(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        // Input is trimmed and lowercased before matching. A colon means it is parsed as a full
        // id, and a failed parse gives empty.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        if (wanted.contains(":")) {
            return ContentId.parse(wanted).flatMap(this::entry);
        }
        // A bare path matches any namespace; the first id in order wins.
        return all().entrySet().stream()
                .filter(e -> e.getKey().path().equals(wanted))
                .min(Comparator.comparing(e -> e.getKey().toString()))
                .map(Map.Entry::getValue);
    }
}
