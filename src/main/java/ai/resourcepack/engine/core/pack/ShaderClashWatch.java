/*
 * Adapts a shared ShaderWatch to this engine's built packs by supplying its host callbacks,
 * reporting which shaders each pack carries, and rebuilding a pack with the watch's merge applied.
 * Shader sets are cached per pack SHA-1, and merged packs are cached per pack, watch fingerprint
 * and target path. A scan that reports a change empties the merge cache, so the next merged call
 * rebuilds against the new scan.
 */
package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.core.command.EngineCommand;
import ai.resourcepack.engine.libs.common.shader.ShaderClashes;
import ai.resourcepack.engine.libs.common.shader.ShaderWatch;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public final class ShaderClashWatch implements Listener {

    public static final String PERMISSION = "rpengine.shaders.notify";

    /**
     * 400 ticks is 20 seconds at the normal 20 ticks per second.
     */
    public static final long SECOND_SCAN_DELAY_TICKS = 400L;

    private final ShaderWatch watch;

    /**
     * Shader names per pack SHA-1. This map is never cleared, so once a hash's set is stored that
     * pack is not scanned again.
     */
    private final Map<String, Set<String>> oursBySha = new ConcurrentHashMap<>();

    /**
     * Keys have the form sha1|fingerprint|target. An empty Optional records a failed merge, so
     * that key is not retried.
     */
    private final Map<String, Optional<BuiltPack>> merged = new ConcurrentHashMap<>();

    public ShaderClashWatch(Plugin plugin, Host host) {
        this.watch = new ShaderWatch(plugin, new ShaderWatch.Host() {
            public String displayName() { return "RP Engine"; }
            public String permission() { return PERMISSION; }
            public boolean mergeEnabled() { return host.mergeEnabled(); }
            public boolean notifyPlayers() { return host.notifyPlayers(); }
            public void say(Player to, String message) { EngineCommand.say(to, message); }
        });
    }

    public boolean scanNow() {
        boolean changed = watch.scanNow();
        // A changed scan can alter the merge result, so merged packs built from the old scan are
        // dropped.
        if (changed) merged.clear();
        return changed;
    }

    public void scanLater(long delayTicks, Consumer<Boolean> then) {
        watch.scanLater(delayTicks, changed -> {
            if (changed) merged.clear();
            then.accept(changed);
        });
    }

    /**
     * Returns ours unchanged when there is no pack, the watch cannot merge, or the pack has no
     * rendertype_text shader. Otherwise it returns the cached or newly built merged pack, and
     * falls back to ours when the merge failed.
     */
    public BuiltPack merged(BuiltPack ours, String label, String bundle, Path target) {
        if (ours == null || !watch.canMerge() || !shadersOf(ours).contains("rendertype_text")) {
            return ours;
        }
        String key = ours.sha1() + "|" + watch.fingerprint() + "|" + target;
        Optional<BuiltPack> done = merged.get(key);
        // Rebuilds on a cache miss, or when a cached success points at a file that is no longer on
        // disk. A cached failure is reused as is.
        if (done == null || done.isPresent() && !Files.isRegularFile(done.get().file())) {
            // Past 256 keys the whole cache is dropped at once rather than evicting single
            // entries.
            if (merged.size() > 256) merged.clear();
            done = merge(ours, label, bundle, target);
            merged.put(key, done);
        }
        return done.orElse(ours);
    }

    /**
     * Reads every file entry of the pack, lets the watch merge them, and writes the result as a
     * new zip at target. A read or write failure, or an empty merge, gives an empty Optional.
     */
    private Optional<BuiltPack> merge(BuiltPack ours, String label, String bundle, Path target) {
        Map<String, byte[]> files;
        try {
            files = read(ours.file());
        } catch (IOException e) {
            return Optional.empty();
        }
        Optional<Map<String, byte[]>> result = watch.merge(label, files, 0);
        if (result.isEmpty()) return Optional.empty();
        try {
            DeterministicZip zip = new DeterministicZip();
            for (Map.Entry<String, byte[]> e : result.get().entrySet()) {
                zip.add(e.getKey(), e.getValue());
            }
            Files.createDirectories(target.getParent());
            String hash = zip.writeTo(target);
            return Optional.of(BuiltPack.of(bundle, target, hash, Files.size(target), zip.size()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Loads all non-directory entries into memory as name to bytes, keeping the zip's entry order.
     */
    private static Map<String, byte[]> read(Path zip) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> all = file.entries(); all.hasMoreElements(); ) {
                ZipEntry entry = all.nextElement();
                if (entry.isDirectory()) continue;
                try (InputStream in = file.getInputStream(entry)) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * Groups shader sets by key in sorted order. Null packs and packs with no shaders are left
     * out, and entries that share a key have their sets united.
     */
    public void check(List<Map.Entry<String, BuiltPack>> ours) {
        Map<String, Set<String>> ourSide = new TreeMap<>();
        for (Map.Entry<String, BuiltPack> e : ours) {
            if (e.getValue() == null) continue;
            Set<String> shaders = shadersOf(e.getValue());
            if (!shaders.isEmpty()) ourSide.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).addAll(shaders);
        }
        watch.check(ourSide);
    }

    public void onJoin(Player player) {
        watch.onJoin(player);
    }

    /** An op who joins after a clash was found is told of it too. */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        onJoin(event.getPlayer());
    }

    public Map<String, Set<String>> found() {
        return watch.found();
    }

    private Set<String> shadersOf(BuiltPack pack) {
        return oursBySha.computeIfAbsent(pack.sha1(), sha -> ShaderClashes.inZip(pack.file()));
    }

    public interface Host {
        boolean mergeEnabled();
        boolean notifyPlayers();
    }
}
