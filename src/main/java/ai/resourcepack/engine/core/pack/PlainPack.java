package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.api.Diagnostic;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packs that are already finished rather than built here: a folder with a
 * {@code pack.mcmeta} and {@code assets/} but no {@code pack.yml}, usually unpacked from a
 * zip dropped into the content folder.
 */
public final class PlainPack {

    /** Where an unpacked zip's original is moved so that it is not unpacked again. */
    public static final String UNPACKED = "unpacked-zips";

    private static final String META = "pack.mcmeta";

    private PlainPack() {
    }

    /**
     * Whether the folder is a pre-built pack: it has {@code pack.mcmeta} and {@code assets/},
     * and no {@code pack.yml}.
     */
    public static boolean is(Path folder) {
        // A pack.yml marks a pack built here, even when pack.mcmeta and assets/ are also present.
        return folder != null
                && !Files.exists(folder.resolve("pack.yml"))
                && Files.isRegularFile(folder.resolve(META))
                && Files.isDirectory(folder.resolve("assets"));
    }

    /**
     * The namespace a zip's content is filed under: its file name without {@code .zip},
     * lowercased, with each run of other characters turned into one {@code _} and trailing
     * {@code _ . -} removed.
     */
    public static String namespaceFor(String fileName) {
        // The name must end in .zip in any case; the last four characters are cut without
        // checking. "My Cool Pack (v2).zip" gives "my_cool_pack_v2".
        String stem = fileName.substring(0, fileName.length() - ".zip".length()).toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(stem.length());
        for (int i = 0; i < stem.length(); i++) {
            char c = stem.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '-';
            if (ok) {
                out.append(c);
            } else if (out.length() > 0 && out.charAt(out.length() - 1) != '_') {
                out.append('_');
            }
        }
        // "pack-.zip" gives "pack". "###.zip" gives "", which the caller rejects through
        // ContentId.isValidNamespace.
        while (out.length() > 0 && "_.-".indexOf(out.charAt(out.length() - 1)) >= 0) {
            out.setLength(out.length() - 1);
        }
        return out.toString();
    }

    /**
     * The result of unpacking the zips: which were unpacked, in order, and what was said
     * about each.
     */
    public record Unpacked(List<String> unpacked, List<Diagnostic> diagnostics) {
    }

    /**
     * Unpacks each zip in {@code contentRoot} into a folder of its own, named by
     * {@link #namespaceFor}, and moves the zip to {@code unpackedRoot}. Zips are handled in
     * file name order.
     */
    public static Unpacked unpackZips(Path contentRoot, Path unpackedRoot) {
        List<String> unpacked = new ArrayList<>();
        List<Diagnostic> diagnostics = new ArrayList<>();
        // A missing root, or a folder that cannot be listed, gives empty results with no
        // diagnostic.
        if (contentRoot == null || !Files.isDirectory(contentRoot)) {
            return new Unpacked(unpacked, diagnostics);
        }
        List<Path> zips = new ArrayList<>();
        try (DirectoryStream<Path> children = Files.newDirectoryStream(contentRoot)) {
            for (Path child : children) {
                if (Files.isRegularFile(child)
                        && child.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    zips.add(child);
                }
            }
        } catch (IOException e) {
            return new Unpacked(unpacked, diagnostics);
        }
        // Name order makes the run repeatable. When Pack.zip and pack.zip both map to pack,
        // Pack.zip sorts first and claims the folder, and the other gets the already-exists
        // warning.
        zips.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path zip : zips) {
            if (unpack(zip, contentRoot, unpackedRoot, diagnostics)) {
                unpacked.add(zip.getFileName() + " -> " + namespaceFor(zip.getFileName().toString()) + "/");
            }
        }
        return new Unpacked(unpacked, diagnostics);
    }

    /**
     * The pre-built pack folders in {@code contentRoot} that hold a file named
     * {@code fileName}, by namespace.
     *
     * @return {@code namespace -> that file}
     */
    public static Map<String, Path> studioManifests(Path contentRoot, String fileName) {
        Map<String, Path> found = new TreeMap<>();
        if (contentRoot == null || !Files.isDirectory(contentRoot)) {
            return found;
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(contentRoot)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                Path manifest = child.resolve(fileName);
                if (Files.isDirectory(child)
                        && ContentId.isValidNamespace(name)
                        && is(child)
                        && Files.isRegularFile(manifest)) {
                    found.put(name, manifest);
                }
            }
        } catch (IOException e) {
            return found;
        }
        return found;
    }

    /**
     * Unpacks one zip, and moves it to {@code unpackedRoot} once the folder stands.
     *
     * @return whether the zip was unpacked
     */
    private static boolean unpack(Path zip, Path contentRoot, Path unpackedRoot, List<Diagnostic> diagnostics) {
        String name = zip.getFileName().toString();
        String namespace = namespaceFor(name);
        if (!ContentId.isValidNamespace(namespace)) {
            diagnostics.add(Diagnostic.error(name,
                    "Could not make a pack name out of this file's name. Rename it to lowercase a-z,"
                            + " digits, and _ . - only."));
            return false;
        }
        Path target = contentRoot.resolve(namespace);
        // Checked before extracting, so the delete on failure only ever removes what this call
        // wrote.
        if (Files.exists(target)) {
            // An existing folder is never overwritten.
            diagnostics.add(Diagnostic.warning(name, namespace + "/ already exists, so this zip was not unpacked."
                    + " Delete that folder to replace it with the zip."));
            return false;
        }
        try {
            // A zip with no pack returns before target is created and stays in place, so it gets
            // the same warning on every scan.
            if (!extract(zip, target)) {
                diagnostics.add(Diagnostic.warning(name,
                        "Not a resource pack (no pack.mcmeta and assets/ inside), so it was left alone."));
                return false;
            }
        } catch (IOException | RuntimeException e) {
            // Remove whatever was half written, so a broken pack is not left behind.
            delete(target);
            diagnostics.add(Diagnostic.error(name, "Could not be unpacked. " + describe(e)));
            return false;
        }
        try {
            Files.createDirectories(unpackedRoot);
            // Moved only after a full extract, so a failed zip is still there to retry. A
            // same-named zip already in unpackedRoot is overwritten.
            Files.move(zip, unpackedRoot.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            diagnostics.add(Diagnostic.warning(name, "Unpacked into " + namespace
                    + "/, but the zip could not be moved to " + unpackedRoot.getFileName()
                    + "/, so delete it yourself. " + describe(e)));
        }
        return true;
    }

    /**
     * Writes the pack inside a zip out to {@code target}. The pack is either at the zip's root
     * or inside its single top folder; entries that would land outside {@code target} are
     * skipped.
     *
     * @return whether the zip held a pack
     */
    public static boolean extract(Path zip, Path target) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            String prefix = packRoot(file);
            if (prefix == null) {
                return false;
            }
            Files.createDirectories(target);
            for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Backslash separators are normalised so both the prefix match and the resolve use
                // /.
                String entryName = entry.getName().replace('\\', '/');
                // Directory entries are skipped; folders come from the parents of files.
                if (entry.isDirectory() || !entryName.startsWith(prefix)) {
                    continue;
                }
                Path out = target.resolve(entryName.substring(prefix.length())).normalize();
                // An entry that resolves to the target folder itself is skipped as well.
                if (!out.startsWith(target.normalize()) || out.equals(target.normalize())) {
                    continue; // an entry escaping the target folder is skipped
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        }
    }

    /** The exception's class name, and its message if it has one. */
    private static String describe(Exception e) {
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }

    /** The folder the pack is at, as a prefix of the entries, or {@code null} if there is no pack. */
    private static String packRoot(ZipFile file) {
        Set<String> names = new HashSet<>();
        Set<String> tops = new HashSet<>();
        for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
            String entry = entries.nextElement().getName().replace('\\', '/');
            names.add(entry);
            int slash = entry.indexOf('/');
            // Each entry gives its first folder with a trailing slash, or its own name at the
            // root. MyPack/pack.mcmeta plus MyPack/assets/… give only MyPack/, which becomes the
            // prefix.
            tops.add(slash < 0 ? entry : entry.substring(0, slash + 1));
        }
        // The root is checked first. A single-folder layout is used only when the root holds no
        // pack.
        if (holdsPack(names, "")) {
            return "";
        }
        if (tops.size() == 1) {
            String only = tops.iterator().next();
            if (only.endsWith("/") && holdsPack(names, only)) {
                return only;
            }
        }
        return null;
    }

    private static boolean holdsPack(Set<String> names, String prefix) {
        if (!names.contains(prefix + META)) {
            return false;
        }
        String assets = prefix + "assets/";
        for (String name : names) {
            // Any name under assets/ counts, even a lone assets/ directory entry.
            if (name.startsWith(assets)) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the folder and everything in it, best effort. */
    public static void delete(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order deletes children first. The first failed delete ends the walk, leaving
            // the rest in place.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException ignored) {
            // best effort
        }
    }
}
