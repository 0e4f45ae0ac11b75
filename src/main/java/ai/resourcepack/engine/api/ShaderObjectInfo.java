package ai.resourcepack.engine.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A registered shader object — the model a display entity renders, its size,
 * its named states (each a 0-based index below {@link #MAX_STATES}) and its
 * sequences.
 */
public final class ShaderObjectInfo {

    /** How many states one object may use; state values lie in {@code [0, MAX_STATES)}. */
    public static final int MAX_STATES = 16;

    private final ContentId id;
    private final String model;
    private final double size;
    private final Map<String, Integer> states;
    private final Set<String> sequences;

    /**
     * @param id        the content id
     * @param model     the model name
     * @param size      the size (a non-positive value becomes 1)
     * @param states    state name to 0-based index (insertion order kept; out-of-range entries dropped)
     * @param sequences the sequences, or {@code null} for none
     */
    public ShaderObjectInfo(ContentId id, String model, double size,
                            Map<String, Integer> states, Set<String> sequences) {
        this.id = Objects.requireNonNull(id, "id");
        this.model = Objects.requireNonNull(model, "model");
        // NaN fails the > 0 test, so NaN, 0 and -2 all become 1.0.
        this.size = size > 0 ? size : 1.0;
        // LinkedHashMap keeps declaration order. stateNames() and the first-match search in
        // stateName() rely on this order.
        Map<String, Integer> kept = new LinkedHashMap<>();
        if (states != null) {
            states.forEach((name, value) -> {
                // Entries with a null name or value, or outside [0, 16) such as -1 or 16, are
                // dropped silently. Several names may share one index.
                if (name != null && value != null && value >= 0 && value < MAX_STATES) kept.put(name, value);
            });
        }
        this.states = Collections.unmodifiableMap(kept);
        // Set.copyOf throws on a null element; a null set becomes an empty one.
        this.sequences = sequences == null ? Set.of() : Set.copyOf(sequences);
    }

    /** The content id. */
    public ContentId id() {
        return id;
    }

    /** The model name. */
    public String model() {
        return model;
    }

    /** The size. */
    public double size() {
        return size;
    }

    /** State name to 0-based index (unmodifiable). */
    public Map<String, Integer> states() {
        return states;
    }

    /**
     * Resolves a state by its declared name or a bare 0-based number.
     *
     * @param stateOrFrame a declared state name, or an index as text
     * @return the 0-based index, or empty when it names neither a state nor a
     *         valid index
     */
    public Optional<Integer> state(String stateOrFrame) {
        if (stateOrFrame == null) return Optional.empty();
        // Name lookup uses the input as given, then lowercased with Locale.ROOT, both untrimmed;
        // only the numeric fallback below trims.
        Integer named = states.get(stateOrFrame);
        if (named == null) named = states.get(stateOrFrame.toLowerCase(Locale.ROOT));
        if (named != null) return Optional.of(named);
        try {
            // " 3 " resolves to 3, while "16" or "-1" give empty.
            int number = Integer.parseInt(stateOrFrame.trim());
            return number >= 0 && number < MAX_STATES ? Optional.of(number) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * The state name for a 0-based index, or the number as text when no state has it.
     *
     * @param frame the 0-based index
     * @return the state name, or the index as text
     */
    public String stateName(int frame) {
        for (var entry : states.entrySet()) {
            // When several names share an index, the first one declared wins.
            if (entry.getValue() == frame) return entry.getKey();
        }
        // For example, frame 7 with no named state gives "7".
        return Integer.toString(frame);
    }

    /** The sequences. */
    public Set<String> sequences() {
        return sequences;
    }

    /**
     * This definition with its sequence names replaced, keeping id, model, size and states.
     *
     * @param named the new sequence names
     * @return a copy carrying the given sequences
     */
    public ShaderObjectInfo withSequences(Set<String> named) {
        // Goes through the constructor again, so null gives an empty set and the states are
        // filtered again, which changes nothing.
        return new ShaderObjectInfo(id, model, size, states, named);
    }

    /**
     * The state names in declaration order.
     *
     * @return the state names, in declaration order
     */
    public List<String> stateNames() {
        // A fresh mutable list each call; changing it does not touch the states.
        return new ArrayList<>(states.keySet());
    }
}
