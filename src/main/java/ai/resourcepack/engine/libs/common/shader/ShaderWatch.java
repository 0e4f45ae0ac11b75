package ai.resourcepack.engine.libs.common.shader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Looks through the other plug-ins' folders for resource packs that replace a core shader one of
 * ours also replaces, says so, and combines text shaders where merging is on.
 *
 * <p>A player's game keeps one copy of each core shader, from the pack highest in their list, so
 * of two plug-ins that both replace the text shader only one draws. Another pack's text shader can
 * be combined with ours when each of its files says, on a {@code // rpai-merge: <condition>} line,
 * when it is the one drawing: the combined shader runs it where that holds and ours elsewhere.
 */
public final class ShaderWatch {

    /** What the plug-in that keeps the watch decides. */
    public interface Host {
        /** The plug-in's name, as the messages give it. */
        String displayName();

        /** The permission of the players who are told in chat. */
        String permission();

        /** Whether text shaders are combined. */
        boolean mergeEnabled();

        /** Whether permitted players are told in chat as well as the console. */
        boolean notifyPlayers();

        void say(Player to, String message);
    }

    /** The one shader that can be combined. */
    private static final String TEXT = "rendertype_text";
    private static final String CORE = "assets/minecraft/shaders/core/";
    /** How far into the plugins folder packs are looked for: plugins/Name/output/pack.zip is 3. */
    private static final int DEPTH = 3;

    private final Plugin plugin;
    private final Host host;
    /** What the last scan found: each pack with core shaders, by its path in the plugins folder. */
    private volatile Map<String, Found> found = Map.of();
    private volatile String fingerprint = "";
    /** What the last check said, told again to permitted players as they join. */
    private volatile List<String> notices = List.of();

    /** One pack found: where it is, and its core shader files by their path in it. */
    private record Found(Path pack, Map<String, byte[]> files) {
        Set<String> shaders() {
            return ShaderClashes.names(files.keySet());
        }
    }

    public ShaderWatch(Plugin plugin, Host host) {
        this.plugin = plugin;
        this.host = host;
    }

    /**
     * Looks for the other plug-ins' packs now.
     *
     * @return whether what was found differs from the last scan
     */
    public boolean scanNow() {
        Path own = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path plugins = own.getParent();
        Map<String, Found> now = new TreeMap<>();
        if (plugins != null && Files.isDirectory(plugins)) {
            try (Stream<Path> walk = Files.walk(plugins, DEPTH)) {
                for (Path path : walk.filter(p -> !p.startsWith(own)).sorted().toList()) {
                    boolean zip = Files.isRegularFile(path)
                            && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
                    if (!zip && !Files.isRegularFile(path.resolve("pack.mcmeta"))) continue;
                    Map<String, byte[]> files = ShaderClashes.files(path);
                    if (!files.isEmpty()) now.put(plugins.relativize(path).toString().replace('\\', '/'), new Found(path, files));
                }
            } catch (IOException | UncheckedIOException e) {
                plugin.getLogger().warning("Could not look through the plugins folder for other packs' shaders: " + e.getMessage());
                return false;
            }
        }
        String print = fingerprint(now);
        boolean changed = !print.equals(fingerprint);
        found = now;
        fingerprint = print;
        return changed;
    }

    /** Looks again after {@code delayTicks}, for the packs other plug-ins write once they are running. */
    public void scanLater(long delayTicks, Consumer<Boolean> then) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> then.accept(scanNow()), delayTicks);
    }

    /** Whether there is a text shader to combine, and combining is on. */
    public boolean canMerge() {
        return host.mergeEnabled() && found.values().stream().anyMatch(pack -> pack.shaders().contains(TEXT));
    }

    /** Changes whenever the packs found, or their shaders, change. */
    public String fingerprint() {
        return fingerprint;
    }

    /** The core shaders of each pack found, by its path in the plugins folder. */
    public Map<String, Set<String>> found() {
        Map<String, Set<String>> out = new TreeMap<>();
        found.forEach((label, pack) -> out.put(label, pack.shaders()));
        return out;
    }

    /**
     * Says which packs found replace a shader one of ours replaces, on the console and to the
     * permitted players online; what was said already is not said again.
     *
     * @param ours the core shaders of each of our packs, by its name
     */
    public void check(Map<String, Set<String>> ours) {
        List<String> said = new ArrayList<>();
        for (Map.Entry<String, Found> other : found.entrySet()) {
            for (Map.Entry<String, Set<String>> pack : ours.entrySet()) {
                Set<String> shared = new TreeSet<>(other.getValue().shaders());
                shared.retainAll(pack.getValue());
                if (shared.isEmpty()) continue;
                String advice = !shared.contains(TEXT) ? ""
                        : host.mergeEnabled() ? " " + host.displayName() + " combines the text shaders in its own pack where it can."
                        : " Merging is off, so the text shaders are not combined.";
                said.add(other.getKey() + " replaces the same " + (shared.size() == 1 ? "shader" : "shaders")
                        + " as " + host.displayName() + "'s " + pack.getKey() + " pack (" + String.join(", ", shared)
                        + "), and a player's game draws only the one higher in their pack list." + advice);
            }
        }
        if (said.equals(notices)) return;
        notices = List.copyOf(said);
        for (String line : said) plugin.getLogger().warning(line);
        for (Player player : plugin.getServer().getOnlinePlayers()) onJoin(player);
    }

    /** Tells a permitted player what the last check found, when players are told. */
    public void onJoin(Player player) {
        if (!host.notifyPlayers() || !player.hasPermission(host.permission())) return;
        for (String line : notices) host.say(player, line);
    }

    /**
     * Our pack's files with every text shader found combined into each of our text shaders (at
     * the root and in each overlay), or empty when none could be. The console says what was
     * combined and why anything was not.
     *
     * @param label our pack, as the messages name it
     * @param limit at most this many packs are combined in; 0 for no limit
     */
    public Optional<Map<String, byte[]>> merge(String label, Map<String, byte[]> files, int limit) {
        List<String> places = new ArrayList<>();
        for (String path : files.keySet()) {
            String place = path.endsWith(CORE + TEXT + ".vsh") ? path.substring(0, path.length() - (CORE + TEXT + ".vsh").length()) : null;
            if (place != null && files.containsKey(place + CORE + TEXT + ".fsh")) places.add(place);
        }
        Map<String, byte[]> out = files;
        int combined = 0;
        for (Map.Entry<String, Found> other : found.entrySet()) {
            if (places.isEmpty() || limit > 0 && combined >= limit) break;
            Map<String, byte[]> theirs = other.getValue().files();
            if (!other.getValue().shaders().contains(TEXT)) continue;
            // Their root shader, else the first overlay's.
            String place = theirs.containsKey(CORE + TEXT + ".vsh") ? "" : theirs.keySet().stream()
                    .filter(p -> p.endsWith(CORE + TEXT + ".vsh")).findFirst()
                    .map(p -> p.substring(0, p.length() - (CORE + TEXT + ".vsh").length())).orElse("");
            try {
                String vertex = text(theirs.get(place + CORE + TEXT + ".vsh"));
                String fragment = text(theirs.get(place + CORE + TEXT + ".fsh"));
                if (vertex == null || fragment == null) throw new IllegalArgumentException("it has no vertex and fragment shader to combine");
                String vertexWhen = ShaderClashes.condition(vertex);
                String fragmentWhen = ShaderClashes.condition(fragment);
                if (vertexWhen == null || fragmentWhen == null) {
                    throw new IllegalArgumentException("its text shader does not say when it draws (a "
                            + ShaderClashes.MARKER + " <condition> line in each file)");
                }
                Map<String, byte[]> next = new LinkedHashMap<>(out);
                for (String ours : places) {
                    String base = ours + CORE + TEXT;
                    next.put(base + ".vsh", bytes(ShaderClashes.combine(text(out.get(base + ".vsh")), vertex, vertexWhen, combined)));
                    next.put(base + ".fsh", bytes(ShaderClashes.combine(text(out.get(base + ".fsh")), fragment, fragmentWhen, combined)));
                    String program = text(theirs.get(place + CORE + TEXT + ".json"));
                    if (program != null && out.containsKey(base + ".json")) {
                        next.put(base + ".json", bytes(ShaderClashes.combineProgram(text(out.get(base + ".json")), program)));
                    }
                }
                out = next;
                combined++;
                plugin.getLogger().info("Combined the text shader of " + other.getKey() + " into " + label + "'s pack, so both draw.");
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not combine the text shader of " + other.getKey() + " into " + label
                        + "'s pack: " + e.getMessage() + ".");
            }
        }
        return combined == 0 ? Optional.empty() : Optional.of(out);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A digest of every pack found: its path, and each shader file's path and bytes. */
    private static String fingerprint(Map<String, Found> packs) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, Found> pack : packs.entrySet()) {
            digest.update(bytes(pack.getKey()));
            for (Map.Entry<String, byte[]> file : pack.getValue().files().entrySet()) {
                digest.update((byte) 0);
                digest.update(bytes(file.getKey()));
                digest.update((byte) 0);
                digest.update(file.getValue());
            }
            digest.update((byte) 1);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
