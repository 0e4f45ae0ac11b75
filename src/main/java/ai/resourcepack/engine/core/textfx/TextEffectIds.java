package ai.resourcepack.engine.core.textfx;

import ai.resourcepack.engine.api.ContentId;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Which index each content-folder Text Effect is drawn in, remembered on disk so an effect keeps
 * its colour across restarts.
 *
 * <p>Indices run from {@code 0} to {@code size - 1}; new ones are handed out from the top down,
 * avoiding those the studio's own effects draw in while any other is free. */
public final class TextEffectIds {

    private final Path file;
    private final int size;
    /**
     * Insertion order is kept, so reclaim takes back the longest-held index first.
     */
    private final Map<String, Integer> assigned = new LinkedHashMap<>();

    public TextEffectIds(Path file, int size) {
        this.file = file;
        this.size = size;
    }

    /** Reads what previous runs handed out. A missing or broken file is an empty map, not an error. */
    public void load(Logger log) {
        assigned.clear();
        // A missing file leaves the table empty; the first save creates it.
        if (file == null || !Files.isRegularFile(file)) return;
        var read = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            read.load(in);
        } catch (IOException | IllegalArgumentException e) {
            if (log != null)
                log.warning("Could not read " + file.getFileName() + " (" + e.getMessage()
                        + "); Text Effects may change colour.");
            return;
        }
        // Loaded in ID order, so when two lines claim one index the first id always wins.
        for (String id : new TreeMap<>(read).keySet().stream().map(String::valueOf).toList()) {
            try {
                int index = Integer.parseInt(read.getProperty(id).trim());
                // Out-of-range and already taken indices are dropped.
                if (index >= 0 && index < size && !assigned.containsValue(index)) {
                    assigned.put(id, index);
                }
            } catch (NumberFormatException ignored) {
                // One bad line is not a reason to lose the rest.
            }
        }
    }

    /**
     * Which index each of these effects draws in.
     *
     * <p>An effect keeps its remembered index. A newcomer gets the highest free index the studio
     * does not draw in, else the highest free one at all, else one held by an effect that is not
     * among {@code ids}. An effect for which none is left gets no index.
     *
     * @param studio indices the studio's own effects draw in.
     */
    public Map<ContentId, Integer> assign(Collection<ContentId> ids, Set<Integer> studio) {
        var out = new LinkedHashMap<ContentId, Integer>();
        var wanted = new HashSet<String>();
        for (ContentId id : ids) wanted.add(id.toString());
        // All remembered indices are placed before any newcomer, so a newcomer never takes an
        // index a later id in the list remembers.
        for (ContentId id : ids) {
            Integer index = assigned.get(id.toString());
            if (index != null) out.put(id, index);
        }
        for (ContentId id : ids) {
            if (out.containsKey(id)) continue;
            // Searched from the top: with size 16, 15 taken and the studio drawing in 14, a
            // newcomer gets 13; studio indices are used only once the rest are taken.
            Optional<Integer> free = free(studio, false);
            if (free.isEmpty()) free = free(studio, true);
            // With the table full, take an index back from an effect that is gone.
            if (free.isEmpty()) free = reclaim(wanted);
            // An effect that finds no index is left out of the result.
            if (free.isEmpty()) continue;
            // Drops any earlier owner of the index, so no index ever belongs to two ids.
            assigned.values().remove(free.get());
            assigned.put(id.toString(), free.get());
            out.put(id, free.get());
        }
        return out;
    }

    private Optional<Integer> free(Set<Integer> studio, boolean evenStudios) {
        for (int index = size - 1; index >= 0; index--) {
            if (assigned.containsValue(index)) continue;
            if (evenStudios || !studio.contains(index)) return Optional.of(index);
        }
        return Optional.empty();
    }

    /** The first remembered index whose effect is not among the wanted ones. */
    private Optional<Integer> reclaim(Set<String> wanted) {
        for (var e : assigned.entrySet()) {
            if (!wanted.contains(e.getKey())) return Optional.of(e.getValue());
        }
        return Optional.empty();
    }

    /** Writes the table back, so the next restart hands out the same indices. */
    public void save(Logger log) {
        // With no file, nothing is kept across restarts.
        if (file == null) return;
        // Written sorted by id, so the file's order is stable.
        var out = new Properties() {
            @Override
            public synchronized Enumeration<Object> keys() {
                // Properties.store reads either keys() or entrySet() depending on the runtime, so
                // both are sorted to keep the file's order stable.
                return Collections.enumeration(new TreeSet<>(super.keySet()));
            }

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                var sorted =
                        new TreeSet<Map.Entry<Object, Object>>(
                                Comparator.comparing(e -> String.valueOf(e.getKey())));
                sorted.addAll(super.entrySet());
                return sorted;
            }
        };
        assigned.forEach((id, index) -> out.setProperty(id, String.valueOf(index)));
        try {
            // Creates the parent folder first, so the first save works on a fresh install.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                out.store(w,
                        " The colour each content folder Text Effect is drawn in, by its index."
                        + " Kept so an item named in an effect keeps it. Delete a line to free one.");
            }
        } catch (IOException e) {
            // A failed write is only logged; the table in memory stays as it is.
            if (log != null) log.warning("Could not write " + file.getFileName() + ": " + e.getMessage());
        }
    }

}
