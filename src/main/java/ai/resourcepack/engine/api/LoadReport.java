package ai.resourcepack.engine.api;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything one load of the content packs gave: the packs, their definitions in load order, and
 * what was wrong.
 */
public final class LoadReport {

    private final Map<String, Path> packs;
    private final List<ContentDefinition> definitions;
    private final List<Diagnostic> diagnostics;

    private LoadReport(Map<String, Path> packs, List<ContentDefinition> definitions,
                       List<Diagnostic> diagnostics) {
        this.packs = packs;
        this.definitions = definitions;
        this.diagnostics = diagnostics;
    }

    /**
     * @param packs       each pack's folder, by namespace, in load order
     * @param definitions the definitions, in load order
     * @param diagnostics what was wrong
     */
    public static LoadReport of(Map<String, Path> packs, List<ContentDefinition> definitions,
                                List<Diagnostic> diagnostics) {
        return new LoadReport(Collections.unmodifiableMap(new LinkedHashMap<>(packs)),
                List.copyOf(definitions), List.copyOf(diagnostics));
    }

    /** Each pack's folder, by namespace, in load order. */
    public Map<String, Path> packs() {
        return packs;
    }

    /** Every definition, in load order. */
    public List<ContentDefinition> definitions() {
        return definitions;
    }

    /** The definitions of one kind, in load order. */
    public List<ContentDefinition> definitions(ContentKind kind) {
        return definitions.stream().filter(definition -> definition.kind() == kind).toList();
    }

    /** What was wrong, in the order it was found. */
    public List<Diagnostic> diagnostics() {
        return diagnostics;
    }
}
