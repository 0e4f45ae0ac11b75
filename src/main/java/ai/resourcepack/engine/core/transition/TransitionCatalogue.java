/*
 * Gives read access to registered transitions through a supplier of the map, which is consulted on
 * every call. Nothing is cached, so changes in the source show at once. A null supplier or a null
 * map counts as empty. Ids are listed in the order of their string form, and `find` resolves
 * either a namespaced id or a bare path.
 */
package ai.resourcepack.engine.core.transition;

import ai.resourcepack.engine.api.ContentId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/// The registered transitions, read live from the studio.
public final class TransitionCatalogue {

    private final Supplier<Map<ContentId, TransitionEntry>> studio;

    public TransitionCatalogue(Supplier<Map<ContentId, TransitionEntry>> studio) {
        this.studio = studio;
    }

    /**
     * Every public method goes through here, so each call reflects the supplier's current map.
     */
    private Map<ContentId, TransitionEntry> all() {
        Map<ContentId, TransitionEntry> got = studio == null ? null : studio.get();
        return got == null ? Map.of() : got;
    }

    public List<ContentId> ids() {
        List<ContentId> out = new ArrayList<>(all().keySet());
        // Sorting by string form gives a stable order that does not depend on how the map
        // iterates.
        out.sort(Comparator.comparing(ContentId::toString));
        return out;
    }

    public Optional<TransitionEntry> entry(ContentId id) {
        return id == null ? Optional.empty() : Optional.ofNullable(all().get(id));
    }

    /// A namespaced id resolves exactly; a bare name resolves to the first id
    /// carrying it, in id order.
    public Optional<TransitionEntry> find(String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        // A colon marks a namespaced id: "Demo:Fade" becomes "demo:fade", is parsed and matched
        // exactly. A parse failure gives empty.
        if (wanted.contains(":")) {
            return ContentId.parse(wanted).flatMap(this::entry);
        }
        // For a bare name such as "fade", every id whose path is "fade" qualifies, and the
        // smallest string form wins, so "a:fade" beats "b:fade". This matches the order of
        // `ids()`.
        return all().entrySet().stream()
                .filter(e -> e.getKey().path().equals(wanted))
                .min(Comparator.comparing(e -> e.getKey().toString()))
                .map(Map.Entry::getValue);
    }

}
