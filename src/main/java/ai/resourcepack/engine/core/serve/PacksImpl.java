package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.Packs;
import ai.resourcepack.engine.api.event.PackBuildEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The {@link Packs} view over the running host: the packs actually offered, and per-player external marks.
 */
public final class PacksImpl implements Packs {
    /** All the facts the view needs from the embedding host. */
    public interface Host {
        /** The packs exactly as currently sent. */
        List<BuiltPack> sent();

        /** The packs a client can currently resolve. */
        List<BuiltPack> readable();

        /** The host's default pack, by bundle name. */
        String defaultBundle();

        /** The player's external marks changed. */
        void marksChanged(UUID player);
    }

    private final Host host;
    private final HeldElsewhere external;
    /** bundle → sha1 at the last build pass — the change baseline for {@link #rebuilt()}. */
    private Map<String, String> announced = Map.of();

    public PacksImpl(Host host, HeldElsewhere external) {
        this.host = host;
        this.external = external;
    }

    @Override
    public List<BuiltPack> all() {
        return host.sent();
    }

    @Override
    public Optional<BuiltPack> get(String bundle) {
        return find(host.sent(), bundle);
    }

    @Override
    public Optional<BuiltPack> readable(String bundle) {
        Optional<BuiltPack> served = find(host.readable(), bundle);
        // A bundle the client cannot resolve yet falls back to the packs as sent.
        return served.isPresent() ? served : get(bundle);
    }

    @Override
    public String defaultBundle() {
        return host.defaultBundle();
    }

    @Override
    public boolean markExternal(UUID player, String bundle) {
        // Only a real change notifies the host; marking a bundle already marked does not.
        if (!external.mark(player, bundle)) return false;
        host.marksChanged(player);
        return true;
    }

    @Override
    public boolean unmarkExternal(UUID player, String bundle) {
        if (!external.unmark(player, bundle)) return false;
        host.marksChanged(player);
        return true;
    }

    @Override
    public boolean isExternal(UUID player, String bundle) {
        return external.marked(player, bundle);
    }

    /**
     * Snapshots the packs as the build pass leaves them and describes the change since the last
     * one: every changed, added, or removed bundle, by sha1, so a pack whose hash is unchanged
     * is not announced.
     */
    public PackBuildEvent rebuilt() {
        // On the first call the baseline is empty, so every bundle is reported. Example: before
        // {a:1, b:2, d:5}, now {a:1, b:3, c:4} gives {b, c, d}.
        List<BuiltPack> now = host.sent();
        Map<String, String> hashes = new HashMap<>();
        // If two packs share a bundle name, the later one's sha1 wins.
        for (BuiltPack pack : now) hashes.put(pack.bundle(), pack.sha1());
        Set<String> changed = changed(announced, hashes);
        // An immutable copy, so the baseline never follows later edits to the map.
        announced = Map.copyOf(hashes);
        return new PackBuildEvent(now, changed);
    }

    /** Bundles whose hash differs between the two views: changed, added or removed. */
    static Set<String> changed(Map<String, String> before, Map<String, String> after) {
        Set<String> changed = new HashSet<>();
        for (Map.Entry<String, String> entry : after.entrySet())
            if (!entry.getValue().equals(before.get(entry.getKey()))) changed.add(entry.getKey());
        // A bundle that is gone counts as changed.
        for (String bundle : before.keySet())
            if (!after.containsKey(bundle)) changed.add(bundle);
        return changed;
    }

    private static Optional<BuiltPack> find(List<BuiltPack> packs, String bundle) {
        if (bundle == null) return Optional.empty();
        // The first pack with a matching bundle name wins.
        for (BuiltPack pack : packs) if (pack.bundle().equals(bundle)) return Optional.of(pack);
        return Optional.empty();
    }
}
