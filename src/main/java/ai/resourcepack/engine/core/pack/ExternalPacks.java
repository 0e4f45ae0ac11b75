package ai.resourcepack.engine.core.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * External **resource packs** to MERGE INTO the final pack.
 *
 * <p>It folds in PLAIN packs given as a **folder or a .zip** — no engine bundle, just
 * {@code pack.mcmeta} + {@code assets/}. A plain pack has no {@code build.json}, so its assets keep
 * their OWN filenames (see {@link PlainPack}).
 *
 * <p>A .zip is unpacked to the cache and read from there, and reused as long as the zip is unchanged.
 */
public final class ExternalPacks {

    /** A plain pack's folder is fixed (no {@code build.json} to name it) — so it is marked by this prefix. */
    public static final String PREFIX = "_merge.";

    private ExternalPacks() {}

    /** Resolved external packs to fold in: {@code namespace -> packRoot}, plus warnings for unusable entries. */
    public record Resolved(Map<String, Path> packs, List<String> problems) {}

    /**
     * Resolves the entries (a folder or a {@code .zip}) to pack folders, relative to {@code base}.
     * A .zip is unpacked under the cache dir and reused next build.
     */
    public static Resolved resolve(List<String> entries, Path base, Path cache) {
        // Insertion order is kept, so packs come back in the order their entries were listed.
        Map<String, Path> packs = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        if (entries == null) return new Resolved(packs, problems);
        for (String e : entries) {
            // Null or blank entries are skipped silently and are not reported as problems.
            if (e == null || e.isBlank()) continue;
            // An absolute entry resolves to itself, since Path.resolve returns an absolute
            // argument unchanged.
            Path ref = base.resolve(e.trim()).normalize();
            // getFileName is null only for a root path, which then falls back to the name "pack".
            String name = ref.getFileName() == null ? "pack" : ref.getFileName().toString();
            String folder = PREFIX
                    + PlainPack.namespaceFor(name.toLowerCase(Locale.ROOT).endsWith(".zip") ? name : name + ".zip");
            // A second entry with the same name gets the number of packs already resolved
            // appended, for example ".1", so it does not replace the first entry in the map.
            if (packs.containsKey(folder)) folder += "." + packs.size();
            try {
                Path packDir;
                if (Files.isDirectory(ref)) {
                    packDir = ref;
                } else if (Files.isRegularFile(ref) && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    // The cache subfolder is the folder name without PREFIX, so each zip keeps its
                    // own unpack directory.
                    packDir = unpack(ref, cache.resolve(folder.substring(PREFIX.length())));
                } else {
                    problems.add(e + ": no folder or .zip there (" + ref + ").");
                    continue;
                }
                Path root = packRoot(packDir);
                if (root == null) {
                    problems.add(e + ": not a resource pack (no assets folder in it).");
                    continue;
                }
                packs.put(folder, root);
            } catch (IOException io) {
                problems.add(e + ": could not be read: " + io.getMessage());
            }
        }
        return new Resolved(packs, problems);
    }

    /** A pack's root is the folder holding {@code assets/}; zips often nest a single top folder. */
    static Path packRoot(Path packDir) throws IOException {
        if (Files.isDirectory(packDir.resolve("assets"))) return packDir;
        List<Path> kids;
        try (Stream<Path> s = Files.list(packDir)) {
            kids = s.filter(Files::isDirectory).toList();
        }
        // Only directories count. A nested layout is accepted only with exactly one top folder
        // that holds assets/.
        return kids.size() == 1 && Files.isDirectory(kids.get(0).resolve("assets")) ? kids.get(0) : null;
    }

    /** Unpacks a {@code .zip} under {@code into}; if a previous build already unpacked the SAME zip, reuses it. */
    static Path unpack(Path zip, Path into) throws IOException {
        // A size of 2048 bytes and a modified time of 1000 ms give "2048:1000". A zip rewritten
        // with the same size and time is still treated as unchanged.
        String fingerprint = Files.size(zip) + ":" + Files.getLastModifiedTime(zip).toMillis();
        Path current = into.resolve(".rpengine-source");
        if (Files.isRegularFile(current)
                && Files.readString(current, StandardCharsets.UTF_8).equals(fingerprint)) {
            return into; // cached — skip the re-unpack.
        }
        // The old tree is removed first, so files dropped from a newer zip do not linger in the
        // cache.
        deleteTree(into);
        Files.createDirectories(into);
        Path root = into.toAbsolutePath().normalize();
        try (InputStream raw = Files.newInputStream(zip);
                ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                Path out = root.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the unpack directory, such as "../x", is
                // skipped.
                if (!out.startsWith(root)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // A zip may repeat one path; the later entry overwrites the earlier one.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The marker is written only after every entry is unpacked. An interrupted unpack leaves
        // no marker, so the next build unpacks again.
        Files.writeString(current, fingerprint, StandardCharsets.UTF_8);
        return into;
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
