package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One mapping of a parsed definition, read key by key. Keys are text; values stay as the YAML
 * reader made them (maps, lists, strings, numbers, booleans). A value of the wrong shape reads as
 * absent.
 */
public final class DefinitionNode {

    private static final DefinitionNode EMPTY = new DefinitionNode(Map.of());

    private final Map<String, Object> values;

    private DefinitionNode(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** A node over a mapping, its keys turned to text in their written order. */
    public static DefinitionNode of(Map<?, ?> map) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (map != null) {
            map.forEach((key, value) -> values.put(String.valueOf(key), value));
        }
        return new DefinitionNode(values);
    }

    /** A node with no keys. */
    public static DefinitionNode empty() {
        return EMPTY;
    }

    /** Every key and its plain value, in written order; read-only. */
    public Map<String, Object> values() {
        return values;
    }

    /** The keys, in written order. */
    public Set<String> keys() {
        return values.keySet();
    }

    /** Whether the key is written, even with no value. */
    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** The plain value (a Map, a List or a scalar), or {@code null}. */
    public Object raw(String key) {
        return values.get(key);
    }

    /** A scalar as text: numbers and booleans as written. Empty for a missing value, a map or a list. */
    public Optional<String> string(String key) {
        return Optional.ofNullable(text(values.get(key)));
    }

    /** One scalar or a list of them, as text; empty when missing. Maps and lists inside are left out. */
    public List<String> strings(String key) {
        Object raw = values.get(key);
        List<String> out = new ArrayList<>();
        for (Object value : raw instanceof List<?> list ? list : Collections.singletonList(raw)) {
            String text = text(value);
            if (text != null) {
                out.add(text);
            }
        }
        return out;
    }

    /** A boolean, or the text {@code true}/{@code false} in any case. */
    public Optional<Boolean> bool(String key) {
        Object raw = values.get(key);
        if (raw instanceof Boolean b) {
            return Optional.of(b);
        }
        String text = raw instanceof String s ? s.trim() : "";
        return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")
                ? Optional.of(Boolean.parseBoolean(text)) : Optional.empty();
    }

    /** A whole number; a decimal is cut to its whole part, and text is read as a whole number. */
    public Optional<Integer> integer(String key) {
        Object raw = values.get(key);
        if (raw instanceof Number n) {
            return Optional.of(n.intValue());
        }
        try {
            return raw instanceof String s ? Optional.of(Integer.parseInt(s.trim())) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** A number, written as one or as text. */
    public Optional<Double> decimal(String key) {
        Object raw = values.get(key);
        if (raw instanceof Number n) {
            return Optional.of(n.doubleValue());
        }
        try {
            return raw instanceof String s ? Optional.of(Double.parseDouble(s.trim())) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /** The mapping under the key. */
    public Optional<DefinitionNode> node(String key) {
        return values.get(key) instanceof Map<?, ?> map ? Optional.of(of(map)) : Optional.empty();
    }

    /** The mappings in the list under the key, or the one mapping written there; other entries are left out. */
    public List<DefinitionNode> nodes(String key) {
        Object raw = values.get(key);
        List<DefinitionNode> out = new ArrayList<>();
        for (Object value : raw instanceof List<?> list ? list : Collections.singletonList(raw)) {
            if (value instanceof Map<?, ?> map) {
                out.add(of(map));
            }
        }
        return out;
    }

    private static String text(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? value.toString() : null;
    }
}
