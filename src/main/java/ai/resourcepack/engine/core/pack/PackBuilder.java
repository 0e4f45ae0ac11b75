package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.api.Bundle;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Builds the resource packs, one zip a bundle in the output folder: the packs named in
 * {@code pack.merge}, then the content packs' {@code assets/} and {@code pack.mcmeta} (so where
 * both ship a file, the content pack wins), then what each registered {@link PackContributor}
 * adds, then the {@link LowercasePaths} and {@link ModelAtlas} passes. Another plug-in's text
 * shader is combined in where {@code shaders.merge} allows, and the zip goes through
 * {@link PackSquash} when {@code pack.packsquash.enabled} is on.
 */
public final class PackBuilder {

    /** The folder in the data folder the packs are built into. */
    public static final String OUTPUT = "output";
    /** The bundle the content packs are built into. */
    public static final String MAIN = "main";
    /** The pack format of the pack.mcmeta written when no content pack brings one. */
    public static final int FORMAT = 34;
    /** How long a build waits for PackSquash before the packs are served as built. */
    private static final long SQUASH_WAIT_MILLIS = 5000L;

    private final Path data;
    private final Logger logger;
    private final ShaderClashWatch clashes;
    private final PackSquash squash;
    /** The contributors by name, in the order they were first registered. */
    private final Map<String, PackContributor> contributors = new LinkedHashMap<>();

    /** What one build gave: the packs as players are sent them, and what was wrong. */
    public record Result(List<BuiltPack> packs, List<Diagnostic> diagnostics) {}

    public PackBuilder(Path data, Logger logger, ShaderClashWatch clashes) {
        this.data = data;
        this.logger = logger;
        this.clashes = clashes;
        this.squash = new PackSquash(logger);
    }

    /**
     * Adds a contributor to every build from now on. One registered under a name already taken
     * replaces that one, so each load can register its area's contributor afresh.
     */
    public synchronized void register(String name, PackContributor contributor) {
        contributors.put(name, contributor);
    }

    /** The sha1 of the pack a served zip was built from: itself, unless PackSquash made it. */
    public String sourceOf(String sha1) {
        return squash.sourceOf(sha1);
    }

    /** Stops a PackSquash that is still running. */
    public void shutdown() {
        squash.shutdown();
    }

    /** Builds every bundle from what the load read, with the settings in {@code config}, and logs what was wrong. */
    public synchronized Result build(LoadReport report, ConfigurationSection config) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        Path output = data.resolve(OUTPUT);
        // Relative to the plugins folder, as the config says.
        Path plugins = data.toAbsolutePath().getParent();
        ExternalPacks.Resolved merged = ExternalPacks.resolve(config.getStringList("pack.merge"), plugins,
                output.resolve("merge-cache"));
        for (String problem : merged.problems()) diagnostics.add(Diagnostic.warning("config.yml", "pack.merge", problem));
        Bundle bundle = new Bundle(MAIN, Collections.unmodifiableSet(new LinkedHashSet<>(report.packs().keySet())));
        List<BuiltPack> built = new ArrayList<>();
        try {
            Files.createDirectories(output);
            build(bundle, report, merged.packs().values(), output, diagnostics).ifPresent(built::add);
        } catch (IOException | UncheckedIOException e) {
            diagnostics.add(Diagnostic.error(OUTPUT + "/" + bundle.name() + ".zip", bundle.name(),
                    "The pack could not be written. " + e.getMessage()));
        }
        clashes.scanNow();
        clashes.check(built.stream().map(pack -> Map.entry(pack.bundle(), pack)).toList());
        List<BuiltPack> served = new ArrayList<>();
        for (BuiltPack pack : built) {
            served.add(clashes.merged(pack, "RP Engine", pack.bundle(), output.resolve(pack.bundle() + "-merged.zip")));
        }
        served = squash.squash(served, new PackSquash.Settings(config.getBoolean("pack.packsquash.enabled", false),
                data.resolve(config.getString("pack.packsquash.executable", "packsquash/packsquash")),
                data.resolve(config.getString("pack.packsquash.options", "packsquash/packsquash.toml"))), SQUASH_WAIT_MILLIS);
        for (Diagnostic diagnostic : diagnostics) {
            logger.log(diagnostic.error() ? Level.SEVERE : Level.WARNING, diagnostic.toString());
        }
        for (BuiltPack pack : served) {
            logger.info("Built the " + pack.bundle() + " pack: " + pack.entries() + " files, " + pack.size()
                    + " bytes, sha1 " + pack.sha1() + ".");
        }
        return new Result(List.copyOf(served), diagnostics);
    }

    /** One bundle's zip, or empty when nothing goes into it (and an earlier build's zip is removed). */
    private Optional<BuiltPack> build(Bundle bundle, LoadReport report, Collection<Path> merged, Path output,
                                      List<Diagnostic> diagnostics) throws IOException {
        DeterministicZip zip = new DeterministicZip();
        for (Path root : merged) addTree(zip, root, "assets");
        for (String namespace : bundle.namespaces()) {
            Path folder = report.packs().get(namespace);
            addTree(zip, folder, "assets");
            if (Files.isRegularFile(folder.resolve("pack.mcmeta"))) {
                zip.add("pack.mcmeta", Files.readAllBytes(folder.resolve("pack.mcmeta")));
            }
        }
        byte[] meta = zip.get("pack.mcmeta");
        zip.remove("pack.mcmeta");
        Map<String, int[]> overlays = new TreeMap<>();
        for (Map.Entry<String, PackContributor> contributor : contributors.entrySet()) {
            try {
                contributor.getValue().contribute(bundle, report, contribution(zip, bundle, report, overlays, diagnostics));
            } catch (RuntimeException e) {
                diagnostics.add(Diagnostic.error(contributor.getKey(), bundle.name(),
                        "Could not add its files to the pack: " + e));
            }
        }
        LowercasePaths.Result lowered = LowercasePaths.complete(zip);
        lowered.renamed().forEach((namespace, paths) -> logger.info("Lowercased " + paths.size()
                + " asset paths of " + namespace + ", as the game reads only lowercase paths."));
        lowered.clashes().forEach((namespace, paths) -> paths.forEach(path -> diagnostics.add(Diagnostic.warning(path,
                bundle.name(), "Has capital letters, which the game cannot read, and its lowercase path is taken,"
                        + " so it was left as it is. Rename one of the two."))));
        ModelAtlas.complete(zip);
        Path file = output.resolve(bundle.name() + ".zip");
        if (zip.size() == 0) {
            Files.deleteIfExists(file);
            return Optional.empty();
        }
        zip.add("pack.mcmeta", meta(meta, overlays, bundle, diagnostics));
        String sha1 = zip.writeTo(file);
        return Optional.of(BuiltPack.of(bundle.name(), file, sha1, Files.size(file), zip.size()));
    }

    /** A contributor's view of the zip: what it writes, reads and says goes to this bundle's build. */
    private static PackContributor.Contribution contribution(DeterministicZip zip, Bundle bundle, LoadReport report,
                                                             Map<String, int[]> overlays, List<Diagnostic> diagnostics) {
        return new PackContributor.Contribution() {
            @Override
            public void add(String relativePath, byte[] bytes) {
                zip.add(relativePath, bytes);
            }

            @Override
            public boolean has(String relativePath) {
                return zip.has(relativePath);
            }

            @Override
            public Optional<byte[]> read(String zipPath) {
                return Optional.ofNullable(zip.get(zipPath));
            }

            /** Copies a file of the bundle's content packs, by its path in the pack's folder, into the zip. */
            @Override
            public Optional<byte[]> source(String sourcePath, String destinationPath) {
                PackFiles files = new PackFiles(report);
                for (String namespace : bundle.namespaces()) {
                    Optional<byte[]> bytes = files.read(namespace, sourcePath);
                    if (bytes.isPresent()) {
                        zip.add(destinationPath, bytes.get());
                        return bytes;
                    }
                }
                return Optional.empty();
            }

            @Override
            public void drop(String relativePath) {
                zip.remove(relativePath);
            }

            @Override
            public void overlay(String directory, int minFormat, int maxFormat) {
                overlays.put(directory, new int[] {minFormat, maxFormat});
            }

            @Override
            public void warn(String code, String scope, String message) {
                diagnostics.add(Diagnostic.warning(code, scope, message));
            }

            @Override
            public void error(String code, String scope, String message) {
                diagnostics.add(Diagnostic.error(code, scope, message));
            }
        };
    }

    /** Adds every file under {@code root/folder} at its path from {@code root}. */
    private static void addTree(DeterministicZip zip, Path root, String folder) throws IOException {
        Path top = root.resolve(folder);
        if (!Files.isDirectory(top)) return;
        try (Stream<Path> files = Files.walk(top)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                zip.add(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
    }

    /** The pack.mcmeta: the content packs' own, or a plain one, with the contributors' overlays declared. */
    private static byte[] meta(byte[] given, Map<String, int[]> overlays, Bundle bundle, List<Diagnostic> diagnostics) {
        JsonObject meta = null;
        if (given != null) {
            if (overlays.isEmpty()) return given;
            try {
                JsonElement parsed = JsonParser.parseString(new String(given, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) meta = parsed.getAsJsonObject();
            } catch (RuntimeException ignored) {
                // replaced below
            }
            if (meta == null) {
                diagnostics.add(Diagnostic.warning("pack.mcmeta", bundle.name(),
                        "Is not a JSON object, so a plain one was written in its place."));
            }
        }
        if (meta == null) {
            meta = new JsonObject();
            JsonObject pack = new JsonObject();
            pack.addProperty("pack_format", FORMAT);
            pack.addProperty("description", "RP Engine");
            meta.add("pack", pack);
        }
        if (!overlays.isEmpty()) {
            JsonObject block = meta.has("overlays") && meta.get("overlays").isJsonObject()
                    ? meta.getAsJsonObject("overlays") : new JsonObject();
            JsonArray entries = block.has("entries") && block.get("entries").isJsonArray()
                    ? block.getAsJsonArray("entries") : new JsonArray();
            Set<String> declared = new HashSet<>();
            for (JsonElement entry : entries) {
                if (entry.isJsonObject() && entry.getAsJsonObject().has("directory")) {
                    declared.add(entry.getAsJsonObject().get("directory").getAsString());
                }
            }
            for (Map.Entry<String, int[]> overlay : overlays.entrySet()) {
                if (!declared.add(overlay.getKey())) continue;
                JsonObject entry = new JsonObject();
                JsonArray formats = new JsonArray();
                formats.add(overlay.getValue()[0]);
                formats.add(overlay.getValue()[1]);
                entry.add("formats", formats);
                entry.addProperty("directory", overlay.getKey());
                entries.add(entry);
            }
            block.add("entries", entries);
            meta.add("overlays", block);
        }
        return meta.toString().getBytes(StandardCharsets.UTF_8);
    }
}
