package ai.resourcepack.engine.core.content;

import ai.resourcepack.engine.api.ContentDefinition;
import ai.resourcepack.engine.api.ContentEntry;
import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.ContentKind;
import ai.resourcepack.engine.api.DefinitionNode;
import ai.resourcepack.engine.api.Diagnostic;
import ai.resourcepack.engine.api.LoadReport;
import ai.resourcepack.engine.core.pack.PlainPack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads the content packs under the content folder into one {@link LoadReport}.
 *
 * <p>Each folder in the content folder is a pack named after its namespace: one with a
 * {@code pack.yml}, or a finished pack with {@code pack.mcmeta} and {@code assets/}. Every
 * {@code .yml} file in a kind's folder of a pack ({@code objects/}, {@code skills/}, and so on,
 * sub-folders included) is one definition, with the id {@code <namespace>:<path>}: its path in that
 * folder without the extension, or the {@code id:} it names. A file that cannot be read is reported
 * and left out; the others still load.
 */
public final class ContentLoader {

    private ContentLoader() {
    }

    /**
     * Unpacks the zips in {@code contentRoot} (moving them to {@code unpackedRoot}), reads every pack,
     * and logs what was unpacked, each diagnostic and a count.
     */
    public static LoadReport load(Path contentRoot, Path unpackedRoot, Logger log) {
        PlainPack.Unpacked unpacked = PlainPack.unpackZips(contentRoot, unpackedRoot);
        unpacked.unpacked().forEach(line -> log.info("Unpacked " + line));
        LoadReport read = read(contentRoot);
        List<Diagnostic> diagnostics = new ArrayList<>(unpacked.diagnostics());
        diagnostics.addAll(read.diagnostics());
        LoadReport report = LoadReport.of(read.packs(), read.definitions(), diagnostics);
        for (Diagnostic diagnostic : diagnostics) {
            log.log(diagnostic.error() ? Level.SEVERE : Level.WARNING, diagnostic.toString());
        }
        log.info("Loaded " + count(report.definitions().size(), "definition") + " from "
                + count(report.packs().size(), "content pack")
                + (diagnostics.isEmpty() ? "." : ", with " + count(diagnostics.size(), "problem") + "."));
        return report;
    }

    /** Reads every pack in {@code contentRoot}, in folder name order. A missing folder holds none. */
    public static LoadReport read(Path contentRoot) {
        Map<String, Path> packs = new LinkedHashMap<>();
        List<ContentDefinition> definitions = new ArrayList<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        if (contentRoot == null || !Files.isDirectory(contentRoot)) {
            return LoadReport.of(packs, definitions, diagnostics);
        }
        List<Path> folders;
        try (Stream<Path> children = Files.list(contentRoot)) {
            folders = children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            diagnostics.add(Diagnostic.error(contentRoot.getFileName() + "/", "Could not be listed. " + e.getMessage()));
            folders = List.of();
        }
        for (Path folder : folders) {
            String namespace = folder.getFileName().toString();
            if (namespace.startsWith(".") || namespace.equals(PlainPack.UNPACKED)) {
                continue;
            }
            if (!Files.isRegularFile(folder.resolve("pack.yml")) && !PlainPack.is(folder)) {
                diagnostics.add(Diagnostic.warning(namespace + "/", "Not a content pack, so it was"
                        + " skipped. A pack has a pack.yml, or is a finished pack with pack.mcmeta and assets/."));
                continue;
            }
            if (!ContentId.isValidNamespace(namespace)) {
                diagnostics.add(Diagnostic.error(namespace + "/", "A pack's folder name is its namespace,"
                        + " so it may only hold lowercase a-z, digits, and _ . -. Skipped."));
                continue;
            }
            packs.put(namespace, folder);
            for (ContentKind kind : ContentKind.values()) {
                for (String name : folders(kind)) {
                    Path kindFolder = folder.resolve(name);
                    if (!Files.isDirectory(kindFolder)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(kindFolder)) {
                        for (Path file : files.filter(ContentLoader::definitionFile).sorted().toList()) {
                            read(contentRoot, namespace, kind, kindFolder, file, diagnostics).ifPresent(definitions::add);
                        }
                    } catch (IOException | UncheckedIOException e) {
                        diagnostics.add(Diagnostic.error(relative(contentRoot, kindFolder) + "/",
                                "Could not be listed. " + e.getMessage()));
                    }
                }
            }
        }
        return LoadReport.of(packs, definitions, diagnostics);
    }

    /** The folders of a pack that hold one kind's definitions. */
    static List<String> folders(ContentKind kind) {
        return switch (kind) {
            case ITEM -> List.of("items");
            case BLOCK -> List.of("blocks");
            case FURNITURE -> List.of("furniture");
            case MODEL -> List.of("models");
            case EMOTE -> List.of("emotes");
            case SOUND -> List.of("sounds");
            case FONT -> List.of("fonts");
            case SCREEN -> List.of("screens");
            case HUD -> List.of("hud");
            case DIALOG -> List.of("dialogs");
            case RECIPE -> List.of("recipes");
            case ENTITY -> List.of("mobs");
            case LIQUID -> List.of("liquids");
            case VEHICLE -> List.of("vehicles");
            case ARMOR3D -> List.of("armor3d");
            case OBJECT -> List.of("objects");
            case TEXT_EFFECT -> List.of("text-effects", "text_effects");
            case VFX -> List.of("vfx");
            case MUSIC -> List.of("music");
            case SKILL -> List.of("skills");
            case DROP_TABLE -> List.of("drop-tables");
            case SPAWNER -> List.of("spawners");
            case SCOREBOARD -> List.of("scoreboards");
            case COSMETIC -> List.of("cosmetics");
        };
    }

    /** One definition file, or empty with a diagnostic when it cannot be read. */
    private static Optional<ContentDefinition> read(Path contentRoot, String namespace, ContentKind kind,
                                                    Path kindFolder, Path file, List<Diagnostic> diagnostics) {
        String origin = relative(contentRoot, file);
        String path = relative(kindFolder, file);
        path = path.substring(0, path.lastIndexOf('.'));
        Object root;
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException | RuntimeException e) {
            diagnostics.add(Diagnostic.error(origin, path, "Could not be read, so it was skipped. "
                    + e.getMessage()));
            return Optional.empty();
        }
        // An empty file is a definition that takes every default.
        if (root != null && !(root instanceof Map<?, ?>)) {
            diagnostics.add(Diagnostic.error(origin, path, "A definition is keys and values, not a list"
                    + " or a single value. Skipped."));
            return Optional.empty();
        }
        DefinitionNode body = root == null ? DefinitionNode.empty() : DefinitionNode.of((Map<?, ?>) root);
        String named = body.string("id").map(String::trim).orElse(path);
        Optional<ContentId> id = ContentId.of(namespace, named);
        if (id.isEmpty()) {
            diagnostics.add(Diagnostic.error(origin, path, named + " cannot be an id: use lowercase a-z,"
                    + " digits, and _ . - / only. Skipped."));
            return Optional.empty();
        }
        return Optional.of(ContentDefinition.of(new ContentEntry(id.get(), kind), body, origin));
    }

    private static boolean definitionFile(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(file) && (name.endsWith(".yml") || name.endsWith(".yaml"));
    }

    private static String count(int n, String noun) {
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    private static String relative(Path from, Path to) {
        return from.relativize(to).toString().replace('\\', '/');
    }
}
