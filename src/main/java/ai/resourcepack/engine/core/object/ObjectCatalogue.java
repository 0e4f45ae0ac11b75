/*
 * Merges a supplier's map of pushed object definitions with a replaceable authored layer and its
 * named sequences into one read-only view. replaceAuthored swaps the authored maps, and all()
 * rebuilds the merged view only when the identity of any of the three maps differs from the last
 * build. info and find resolve through that view, while sequence reads the authored sequence map
 * directly.
 */
package ai.resourcepack.engine.core.object;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ShaderObjectInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** The merged catalogue: pushed definitions plus the authored ones. */
public final class ObjectCatalogue {

    private static final String STUDIO_PREFIX = "studio:";

    private final Supplier<Map<ContentId, ShaderObjectInfo>> pushed;
    /**
     * Volatile because replaceAuthored is not synchronized, so a swap becomes visible to all() on
     * other threads.
     */
    private volatile Map<ContentId, ShaderObjectInfo> authored = Map.of();
    private volatile Map<ContentId, Map<String, ObjectSequence>> sequences = Map.of();
    /**
     * The map instances the current merged view was built from.
     */
    private Map<ContentId, ShaderObjectInfo> seenPushed;
    private Map<ContentId, ShaderObjectInfo> seenAuthored;
    private Map<ContentId, Map<String, ObjectSequence>> seenSequences;
    private Map<ContentId, ShaderObjectInfo> merged = Map.of();

    public ObjectCatalogue(Supplier<Map<ContentId, ShaderObjectInfo>> pushed) {
        this.pushed = pushed;
    }

    /** Swap the authored layer. */
    public void replaceAuthored(ObjectDefinitions.Result result) {
        // A null result clears the authored definitions and their sequences.
        authored = result == null ? Map.of() : result.objects();
        sequences = result == null ? Map.of() : result.sequences();
    }

    /** The merged map; authored definitions win on id collision. */
    public synchronized Map<ContentId, ShaderObjectInfo> all() {
        Map<ContentId, ShaderObjectInfo> push = pushed.get();
        Map<ContentId, ShaderObjectInfo> own = authored;
        Map<ContentId, Map<String, ObjectSequence>> seqs = sequences;
        // Compared by reference, so a supplier returning a new but equal map still forces a
        // rebuild.
        if (push != seenPushed || own != seenAuthored || seqs != seenSequences) {
            // Authored entries go in first and pushed ones only fill the gaps, so authored wins on
            // a shared id and its entries come first in iteration order.
            Map<ContentId, ShaderObjectInfo> both = new LinkedHashMap<>(own);
            if (push != null) {
                push.forEach(both::putIfAbsent);
            }
            // Bake the sequence names into each entry of the view.
            both.replaceAll((id, info) -> {
                Map<String, ObjectSequence> mine = seqs.get(id);
                // An id with no sequences keeps its info unchanged.
                return mine == null ? info : info.withSequences(mine.keySet());
            });
            merged = Collections.unmodifiableMap(both);
            seenPushed = push;
            seenAuthored = own;
            seenSequences = seqs;
        }
        return merged;
    }

    public Optional<ShaderObjectInfo> info(ContentId id) {
        return id == null ? Optional.empty() : Optional.ofNullable(all().get(id));
    }

    /** Resolve a player typing: a full id, or a name under the studio namespace. */
    public Optional<ShaderObjectInfo> find(String typed) {
        if (typed == null || typed.isBlank()) {
            return Optional.empty();
        }
        Optional<ShaderObjectInfo> exact = ContentId.parse(typed).flatMap(this::info);
        // Input with a colon is treated as a full id only; "chair" with no match is tried again as
        // "studio:chair".
        if (exact.isPresent() || typed.contains(":")) {
            return exact;
        }
        return ContentId.parse(STUDIO_PREFIX + typed).flatMap(this::info);
    }

    /** The authored sequence of an object, by name. */
    public Optional<ObjectSequence> sequence(ContentId id, String name) {
        Map<String, ObjectSequence> mine = id == null || name == null ? null : sequences.get(id);
        // The name is lower-cased with Locale.ROOT before lookup, so "Spin" finds a sequence
        // stored under "spin".
        return mine == null ? Optional.empty()
                : Optional.ofNullable(mine.get(name.toLowerCase(Locale.ROOT)));
    }
}
