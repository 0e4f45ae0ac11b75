package ai.resourcepack.engine.core.entity;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves {@code extends:} mob templates before they are built.
 *
 * <p>A template is an ordinary mob file marked {@code abstract: true} (it is not spawned), and a child
 * names it:
 *
 * <pre>{@code
 * # goblin_brute/mob.yml
 * id: goblin_brute
 * type: ZOMBIE
 * extends: goblin
 * skills:
 *   - skill: pvm:rage_drink { chance: 1, power: 20 }
 * }</pre>
 *
 * <h2>What the child gets</h2>
 * The child starts from a copy of the parent's body, then overrides key by key. That is a <em>deep</em>
 * merge, not a replace: a child that sets {@code limits: {passengers: 2}} keeps the parent's
 * {@code limits.mounts}. One thing composes instead of letting the child win:
 *
 * <ul>
 *   <li>{@code skills} are a <em>list</em>, and the child's list is appended to the parent's rather than
 *       overwriting it.</li>
 * </ul>
 *
 * <p>Everything else is last-writer-wins.
 *
 * <h2>Who does not inherit</h2>
 * Identity: the child keeps its own entry and id. {@code abstract}: a child of an abstract parent is not
 * itself abstract. A parent may itself extend, so the merge recurses, with a cycle guard.
 *
 * <p>A parent that is not a mob is reported and the child keeps everything it wrote.
 *
 * <p>Returns a {@link LoadReport} whose entity definitions carry their merged body. Everything else passes
 * through untouched. A load with no {@code extends:} or {@code abstract:} on any mob is returned as-is.
 */
public final class MobTemplates {

    /** Longest chain of parents followed; also bounds the work against a cycle. */
    static final int MAX_CHAIN = 16;

    private MobTemplates() {}

    /** Merged report plus anything worth saying about how the merge went. */
    public static final class Result {
        private final LoadReport report;
        private final List<Diagnostic> diagnostics;

        Result(LoadReport report, List<Diagnostic> diagnostics) {
            this.report = report;
            this.diagnostics = List.copyOf(diagnostics);
        }

        public LoadReport report() {
            return report;
        }

        public List<Diagnostic> diagnostics() {
            return diagnostics;
        }
    }

    /**
     * Returns a Result holding a null report when given null. Non-entity definitions pass through
     * in their original order. Abstract mobs are dropped from the output.
     */
    public static Result resolve(LoadReport loaded) {
        List<Diagnostic> notes = new ArrayList<>();
        if (loaded == null) {
            return new Result(loaded, notes);
        }
        List<ContentDefinition> entities = loaded.definitions(ContentKind.ENTITY);
        // Fast path: with no extends or abstract key on any mob, the same report instance comes
        // back.
        boolean any = entities.stream().anyMatch(d -> parentName(d.body()) != null || abstractOne(d.body()));
        if (!any) {
            return new Result(loaded, notes);
        }

        // A later definition with the same id replaces an earlier one as a possible parent.
        Map<ContentId, ContentDefinition> byId = new LinkedHashMap<>();
        for (ContentDefinition definition : entities) {
            byId.put(definition.id(), definition);
        }

        // One cache per resolve, so a shared parent is merged once, and a loop member's fallback
        // body is reused by every later child. It is keyed by definition, not id, so one replaced
        // by a later one with the same id keeps its own body.
        Map<ContentDefinition, Map<String, Object>> merged = new HashMap<>();
        List<ContentDefinition> out = new ArrayList<>();
        for (ContentDefinition definition : loaded.definitions()) {
            if (definition.kind() != ContentKind.ENTITY) {
                out.add(definition);
                continue;
            }
            // A template is not spawned; nothing downstream should see it.
            if (abstractOne(definition.body())) {
                continue;
            }
            // A fresh chain per top-level mob. The chain only grows along one path of parents, so
            // it is never pruned.
            Map<String, Object> body = mergedBody(definition, byId, merged, new LinkedHashSet<>(), notes);
            out.add(ContentDefinition.of(definition.entry(), DefinitionNode.of(body), definition.origin()));
        }
        return new Result(LoadReport.of(loaded.packs(), out, loaded.diagnostics()), notes);
    }

    private static boolean abstractOne(DefinitionNode body) {
        return body.bool("abstract").orElse(Boolean.FALSE);
    }

    /** {@code extends} may be spelled a few ways. */
    static String parentName(DefinitionNode body) {
        // The first non-blank string wins in this order, so "extends" beats "template" when both
        // are written.
        for (String key : List.of("extends", "template", "Template", "Extends")) {
            Object raw = body.raw(key);
            if (raw instanceof String s && !s.isBlank()) {
                return s.trim();
            }
        }
        return null;
    }

    private static Map<String, Object> mergedBody(ContentDefinition definition,
                                                  Map<ContentId, ContentDefinition> byId,
                                                  Map<ContentDefinition, Map<String, Object>> done,
                                                  Set<ContentId> chain,
                                                  List<Diagnostic> notes) {
        Map<String, Object> known = done.get(definition);
        if (known != null) {
            return known;
        }
        // A shallow copy: nested maps and lists are still the definition's own objects.
        Map<String, Object> own = new LinkedHashMap<>(definition.body().values());
        String parent = parentName(definition.body());
        if (parent == null) {
            done.put(definition, own);
            return own;
        }

        Optional<ContentDefinition> base = find(parent, definition.id(), byId);
        if (base.isEmpty()) {
            // Also reached when the name matches nothing at all. The child then keeps its extends
            // key, because only a successful merge strips it.
            notes.add(Diagnostic.warning(definition.origin(), definition.id().path(),
                    "extends: " + parent + " is no mob, so this one is only what it says itself."));
            done.put(definition, own);
            return own;
        }
        chain.add(definition.id());
        // Self-extension is caught here too, since the mob's own id is added first. The cap trips
        // when a seventeenth id joins the chain.
        if (chain.contains(base.get().id()) || chain.size() > MAX_CHAIN) {
            notes.add(Diagnostic.warning(definition.origin(), definition.id().path(),
                    "extends: " + parent + " goes round in a loop (" + chain + "), so this mob is only what it says itself."));
            done.put(definition, own);
            return own;
        }
        Map<String, Object> result = merge(mergedBody(base.get(), byId, done, chain, notes), own);
        // A mob does not become abstract by extending a template.
        result.remove("abstract");
        // The reference has done its job.
        for (String key : List.of("extends", "template", "Template", "Extends")) {
            result.remove(key);
        }
        done.put(definition, result);
        return result;
    }

    private static Optional<ContentDefinition> find(String name, ContentId from,
                                                    Map<ContentId, ContentDefinition> byId) {
        String written = name.trim();
        // A colon at index 0 does not count as a namespace, so ":goblin" is looked up as a bare
        // name. An unparseable or unknown id gives empty.
        if (written.indexOf(':') > 0) {
            return ContentId.parse(written).map(byId::get);
        }
        // Same namespace first.
        Optional<ContentId> own = ContentId.of(from.namespace(), written);
        if (own.isPresent() && byId.containsKey(own.get())) {
            return Optional.of(byId.get(own.get()));
        }
        // Then any pack defining that bare name, deterministically (lowest id wins an ambiguity).
        return byId.values().stream()
                .filter(d -> d.id().path().equals(written))
                .min((a, b) -> a.id().compareTo(b.id()));
    }

    /**
     * Deep-merges {@code child} onto {@code parent}. Maps combine key by key, skills lists are appended
     * where both sides are lists, everything else does the child's bidding.
     */
    static Map<String, Object> merge(Map<String, Object> parent, Map<String, Object> child) {
        // Parent keys keep their order, and keys new in the child are appended after them.
        Map<String, Object> out = new LinkedHashMap<>(parent);
        for (Map.Entry<String, Object> entry : child.entrySet()) {
            String key = entry.getKey();
            Object mine = entry.getValue();
            Object theirs = out.get(key);
            // This also runs inside nested maps, so a "skills" key at any depth is appended rather
            // than replaced.
            if (isSkills(key)) {
                // Finds the parent list under either spelling. For example, parent skills [a] with
                // child Skills [b] leaves only Skills [a, b].
                Object other = theirs != null ? theirs : parent.get("skills") != null ? parent.get("skills")
                        : parent.get("Skills");
                // When either side is not a list, this falls through to the plain override below.
                if (other instanceof List<?> theirList && mine instanceof List<?> myList) {
                    List<Object> joined = new ArrayList<>(theirList);
                    joined.addAll(myList);
                    out.remove("skills");
                    out.remove("Skills");
                    out.put(key, joined);
                    continue;
                }
            }
            if (theirs instanceof Map && mine instanceof Map) {
                // Keys are turned into strings and null keys are dropped, so mixed key types from
                // a map merge as text.
                out.put(key, merge(stringKeys((Map<?, ?>) theirs), stringKeys((Map<?, ?>) mine)));
            } else {
                // Covers a null value in the child, which overwrites the parent's value.
                out.put(key, mine);
            }
        }
        return out;
    }

    private static boolean isSkills(String key) {
        return key.equals("skills") || key.equals("Skills");
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            if (k != null) {
                out.put(k.toString(), v);
            }
        });
        return out;
    }
}
