package ai.resourcepack.engine.core.pack;

import ai.resourcepack.engine.api.BuiltPack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Feeds the packs we built to <a href="https://packsquash.aylas.org/">PackSquash</a> and
 * serves what it gives back.
 *
 * <p>PackSquash is a separate program that has to be put in place by hand. This class never
 * downloads it; if it is not there, or squashing is switched off, the packs are served as
 * they were built.
 */
public final class PackSquash {

    /** The options file written when there is none yet. */
    public static final String DEFAULT_OPTIONS = String.join("\n",
            "# PackSquash options for RP Engine's packs.",
            "# Every option: https://packsquash.aylas.org/ (the options files page).",
            "#",
            "# RP Engine sets pack_directory and output_file_path itself, and keeps every",
            "# overlay folder (where its per-version shaders live) as it is. Anything",
            "# else here is yours. Top-level options go above the first [table].",
            "#",
            "# Tables apply to the files their path pattern matches. Give each file one",
            "# table only: a file two tables match does not reliably get either.",
            "",
            "# Smaller still, and harder for somebody to unzip and copy your pack. The",
            "# game reads it fine; most zip tools will not open it.",
            "# size_increasing_zip_obfuscation = true",
            "# zip_spec_conformance_level = 'disregard'",
            "",
            "# Font glyphs and 3D armour textures carry exact colours that RP Engine's",
            "# shaders read (HUDs, dialogs, text effects, rank tags, 3D armour). Keep",
            "# them lossless, or those stop drawing right.",
            "['**/textures/font/**/*.png']",
            "color_quantization_target = 'none'",
            "skip_alpha_optimizations = true",
            "",
            "['**/armor3d/**/*.png']",
            "color_quantization_target = 'none'",
            "skip_alpha_optimizations = true",
            "",
            "['**/textures/entity/equipment/**/*.png']",
            "color_quantization_target = 'none'",
            "skip_alpha_optimizations = true",
            "",
            "# Sounds are re-encoded at PackSquash's own quality, which is where most of",
            "# the saving is. To keep them exactly as they are, uncomment this:",
            "# ['**/*.ogg']",
            "# transcode_ogg = false",
            "");

    /**
     * Extensions of files kept beside a pack's assets that PackSquash skips and the client
     * does not need. Any other file PackSquash skips fails the squash instead.
     */
    private static final Set<String> SOURCE_ONLY = Set.of("bbmodel", "yml", "yaml", "md", "psd", "xcf",
            "kra", "ase", "aseprite", "blend", "bak", "ini");

    private final Logger logger;

    /**
     * A single daemon thread, so only one PackSquash runs at a time and pending work does not
     * keep the server alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RPEngine PackSquash");
        t.setDaemon(true);
        return t;
    });

    /** Runs in progress, by cache key. */
    private final Map<String, Future<Outcome>> running = new ConcurrentHashMap<>();

    /** The PackSquash process last started by the worker, so shutdown can kill it. */
    private volatile Process current;

    /** The sha1 of each squashed zip, mapped to the sha1 of the pack it was made from. */
    private final Map<String, String> sources = new ConcurrentHashMap<>();

    /** What we have already said, so a message is logged once and not on every rebuild. */
    private final Set<String> said = ConcurrentHashMap.newKeySet();

    /**
     * What this server does about squashing, in one place.
     *
     * @param enabled whether to squash at all
     * @param executable the PackSquash to run; the same name with {@code .exe} is tried too
     * @param options the options file, written with {@link #DEFAULT_OPTIONS} if it is not there
     */
    public record Settings(boolean enabled, Path executable, Path options) {
    }

    public PackSquash(Logger logger) {
        this.logger = logger;
    }

    /** Stops the worker, interrupting a PackSquash that is still running. */
    public void shutdown() {
        worker.shutdownNow();
        Process p = current;
        if (p != null) {
            p.destroyForcibly(); // ends its output, so a blocked read returns
        }
    }

    /** The sha1 of the pack a squashed zip was made from, or the given sha1 if it is not a squashed one. */
    public String sourceOf(String sha1) {
        return sources.getOrDefault(sha1, sha1);
    }

    /**
     * Squashes each of the packs, waiting at most {@code waitMillis} for all of them together.
     * A pack that is not done in time, or could not be squashed, is served as it was built.
     *
     * @return the packs, each replaced by its squashed zip where there is one
     */
    public List<BuiltPack> squash(List<BuiltPack> packs, Settings settings, long waitMillis) {
        if (!settings.enabled() || packs.isEmpty()) {
            return packs;
        }
        // Returns null when neither the configured name nor the same name with .exe is a file, and
        // that case is warned about once and served unsquashed.
        Path executable = executable(settings.executable());
        if (executable == null) {
            sayOnce("PackSquash is turned on (pack.packsquash) but there is no PackSquash at "
                    + settings.executable() + ". Download it from https://packsquash.aylas.org/"
                    + " and put it there, then /rp reload. Packs are served unsquashed until then.");
            return packs;
        }
        byte[] options;
        try {
            // The defaults are written only when the file is missing, then read back like any user
            // file. The raw bytes feed the cache key, so any edit gives new keys.
            if (!Files.isRegularFile(settings.options())) {
                Files.createDirectories(settings.options().getParent());
                Files.writeString(settings.options(), DEFAULT_OPTIONS, StandardCharsets.UTF_8);
                logger.info("Wrote PackSquash's default options to " + settings.options() + ".");
            }
            options = Files.readAllBytes(settings.options());
        } catch (IOException e) {
            sayOnce("Could not read PackSquash's options at " + settings.options() + ": "
                    + e.getMessage() + ". Packs are served unsquashed.");
            return packs;
        }
        // One deadline for the whole list, not one each.
        long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
        List<BuiltPack> out = new ArrayList<>(packs.size());
        for (BuiltPack pack : packs) {
            out.add(squashOne(pack, executable, options, deadline));
        }
        return out;
    }

    /**
     * One pack: from the cache if it has been done, else from PackSquash on the worker. Either
     * way this blocks no longer than {@code deadline} allows.
     */
    private BuiltPack squashOne(BuiltPack pack, Path executable, byte[] options, long deadline) {
        String key;
        try {
            key = key(pack, executable, options);
        } catch (IOException e) {
            return pack; // no cache key, so serve as built
        }
        Path folder = pack.file().getParent().resolve("squashed");
        // The name is the bundle, a dash and the 16-character key. removeOlder matches on exactly
        // that length; bundle "main" gives a 25-character name.
        Path target = folder.resolve(pack.bundle() + "-" + key + ".zip");
        // The cache is the file on disk, so it survives restarts and needs no entry in running.
        if (Files.isRegularFile(target)) {
            return squashed(pack, target); // done, this build or any before it
        }
        // One run per cache key: a run still going from an earlier call is joined, not submitted
        // again. With a single worker thread, later packs queue behind earlier ones, and that
        // waiting counts against the shared deadline.
        Future<Outcome> run = running.computeIfAbsent(key,
                k -> worker.submit(() -> run(pack, executable, new String(options, StandardCharsets.UTF_8), target)));
        Outcome outcome;
        try {
            // The wait is what is left of the shared deadline, never negative. With waitMillis
            // 5000 and a first pack taking 3000 ms, the second gets about 2000 ms; a zero wait
            // only picks up runs that are already done.
            outcome = run.get(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Left in `running`; the finished zip is found on disk by a later reload.
            logger.info("PackSquash is still working on '" + pack.bundle()
                    + "', so it is served unsquashed for now. The squashed pack is used from the next /rp reload or restart.");
            return pack;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return pack;
        } catch (ExecutionException e) {
            // A failed run is dropped so the next call tries again. A timed-out one stays so the
            // next call joins it.
            running.remove(key);
            logger.warning("PackSquash failed on '" + pack.bundle() + "': " + e.getCause()
                    + ". It is served unsquashed.");
            return pack;
        }
        // After a result, later calls find the zip on disk, or retry if there was a problem.
        running.remove(key);
        if (outcome.zip() == null) {
            sayOnce("PackSquash: '" + pack.bundle() + "' " + outcome.problem() + " It is served unsquashed.");
            return pack;
        }
        return squashed(pack, outcome.zip());
    }

    /** The outcome of one run: the squashed zip, or the reason there is not one. */
    record Outcome(Path zip, String problem) {

        static Outcome ok(Path zip) {
            return new Outcome(zip, null);
        }

        static Outcome failed(String problem) {
            return new Outcome(null, problem);
        }
    }

    /** The squashed zip as a pack of the same bundle and entries, remembering which pack it came from. */
    private BuiltPack squashed(BuiltPack pack, Path zip) {
        try {
            String sha1 = sha1(zip);
            // Lets sourceOf map the served zip back to the pack it was built from.
            sources.put(sha1, pack.sha1());
            return BuiltPack.of(pack.bundle(), zip, sha1, Files.size(zip), pack.entries());
        } catch (IOException e) {
            return pack;
        }
    }

    /**
     * Squashes {@code pack} into {@code target}, or explains why it could not. The work is done
     * in a working folder of its own next to {@code target}, removed afterwards.
     */
    private Outcome run(BuiltPack pack, Path executable, String userOptions, Path target) throws IOException {
        // PackSquash runs with work as its current folder, so a relative path would be read
        // against work rather than the server's folder.
        target = target.toAbsolutePath();
        executable = executable.toAbsolutePath();
        Path folder = target.getParent();
        Files.createDirectories(folder);
        // One working folder per bundle. Runs never overlap because the worker has one thread.
        Path work = folder.resolve("work-" + pack.bundle());
        deleteTree(work); // anything left from an earlier run
        Path input = work.resolve("pack");
        Path output = work.resolve("out.zip");
        Path options = work.resolve("options.toml");
        try {
            Files.createDirectories(input);
            Set<String> topFolders = unzip(pack.file(), input);
            Files.writeString(options, options(input, output, topFolders, userOptions), StandardCharsets.UTF_8);

            Process process = new ProcessBuilder(executable.toString(), options.toString())
                    .directory(work.toFile())
                    .redirectErrorStream(true)
                    .start();
            current = process;
            if (Thread.currentThread().isInterrupted()) {
                process.destroyForcibly(); // shutdown came before current was set
            }
            List<String> skipped = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            // The output is read to the end before waitFor. stderr is merged into it, so this one
            // reader drains everything and the process cannot stall on a full pipe.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skipped paths are taken from every line, not just from the last 400 that
                    // are kept.
                    String path = skippedPath(line);
                    if (path != null) {
                        skipped.add(path);
                    }
                    lines.add(line);
                    if (lines.size() > 400) {
                        lines.remove(0); // bounded, so a large pack's output does not use much memory
                    }
                }
            }
            int exit;
            try {
                exit = process.waitFor();
            } catch (InterruptedException e) {
                // The interrupt comes from shutdownNow. Killing the process keeps it from
                // outliving the worker.
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                return Outcome.failed("was not squashed: the server is stopping.");
            }
            if (exit != 0 || !Files.isRegularFile(output)) {
                return Outcome.failed("could not be squashed (PackSquash exited with " + exit
                        + "): " + lastProblem(lines));
            }
            // A skipped file that is not a source-only file would be missing from the served pack,
            // so the squash fails instead.
            List<String> lost = lost(skipped);
            if (!lost.isEmpty()) {
                return Outcome.failed("would have lost " + lost.size() + " file(s) PackSquash does not"
                        + " know, starting with " + String.join(", ", lost.subList(0, Math.min(3, lost.size())))
                        + ". Add a table for them with force_include = true to its options file.");
            }
            long before = Files.size(pack.file());
            long after = Files.size(output);
            // An equal size is rejected too; only a strictly smaller zip replaces the original.
            if (after >= before) {
                return Outcome.failed("came out no smaller (" + before + " bytes before, " + after
                        + " after), so the original is kept. Its options are probably lossless; see"
                        + " the options file for what saves space.");
            }
            // The target is only written after every check has passed, so a file under a key is
            // always an accepted result.
            Files.move(output, target, StandardCopyOption.REPLACE_EXISTING);
            // Runs after the move, so the copy that was just made is the one kept.
            removeOlder(folder, pack.bundle(), target);
            logger.info("PackSquash: '" + pack.bundle() + "' " + mib(before) + " -> " + mib(after) + ".");
            return Outcome.ok(target);
        } finally {
            // Runs on every exit, including failures and exceptions; the target lives outside work
            // and stays.
            deleteTree(work);
        }
    }

    /**
     * The options file PackSquash is run with: our {@code pack_directory} and
     * {@code output_file_path}, the user's top-level options without those two, a
     * {@code force_include = true} table for every top folder other than {@code assets} and
     * {@code data}, then the user's tables.
     *
     * @param input the pack, unzipped
     * @param output where to write the squashed pack
     * @param topFolders the folders at the top of the pack
     * @param userOptions the contents of the user's options file
     */
    static String options(Path input, Path output, Set<String> topFolders, String userOptions) {
        StringBuilder top = new StringBuilder();
        StringBuilder tables = new StringBuilder();
        boolean inTables = false;
        // CRLF is normalised first. The -1 keeps trailing empty strings, so blank lines, including
        // a final one, are kept.
        for (String line : userOptions.replace("\r\n", "\n").split("\n", -1)) {
            String trimmed = line.trim();
            // TOML top-level keys go before the first table: a key below it belongs to that table.
            if (!inTables && trimmed.startsWith("[")) {
                inTables = true;
            }
            // Only above the first table. The match is on the start of the line, so any key that
            // begins with these names is dropped.
            if (!inTables && (trimmed.startsWith("pack_directory") || trimmed.startsWith("output_file_path"))) {
                continue; // we set these ourselves
            }
            (inTables ? tables : top).append(line).append('\n');
        }
        StringBuilder out = new StringBuilder();
        out.append("pack_directory = ").append(literal(input.toAbsolutePath().toString())).append('\n');
        out.append("output_file_path = ").append(literal(output.toAbsolutePath().toString())).append('\n');
        out.append(top);
        // topFolders is sorted, so the same pack and options give the same text. These tables come
        // before the user's. The default options warn that a file matched by two tables may get
        // neither.
        for (String folder : topFolders) {
            if (!folder.equals("assets") && !folder.equals("data")) {
                out.append("\n[").append(literal(folder + "/**")).append("]\n");
                out.append("force_include = true\n");
            }
        }
        out.append('\n').append(tables);
        return out.toString();
    }

    /**
     * A TOML string: a literal one where possible, because a Windows path is full of
     * backslashes, otherwise a basic one with backslashes and quotes escaped.
     */
    static String literal(String value) {
        // A TOML literal string cannot hold ' or a newline; C:\srv\p becomes 'C:\srv\p' with no
        // escaping.
        if (value.indexOf('\'') < 0 && value.indexOf('\n') < 0) {
            return "'" + value + "'";
        }
        // Backslashes are escaped before quotes. In the other order, the backslash added for a
        // quote would be doubled too.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The pack-relative path of a {@code * <path>: Skipped} line, or {@code null}. */
    static String skippedPath(String line) {
        // "* assets/a/b.bbmodel: Skipped" gives "assets/a/b.bbmodel". Any other line format gives
        // null, and then no file counts as lost.
        return line.startsWith("* ") && line.endsWith(": Skipped")
                ? line.substring(2, line.length() - ": Skipped".length())
                : null;
    }

    /** The skipped files {@link #SOURCE_ONLY} does not explain. */
    static List<String> lost(List<String> skipped) {
        List<String> lost = new ArrayList<>();
        for (String path : skipped) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            // Model.BBMODEL gives bbmodel, which is ignored. README has no extension, gives "",
            // and counts as lost.
            String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (!SOURCE_ONLY.contains(extension)) {
                lost.add(path);
            }
        }
        return lost;
    }

    /** The last non-blank line PackSquash printed, or {@code "no output"}. */
    private static String lastProblem(List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i).trim();
            if (!line.isEmpty()) {
                return line;
            }
        }
        return "no output";
    }

    /**
     * Unzips the pack into the folder PackSquash reads, skipping entries that would land
     * outside it.
     *
     * @return the top-level folders of the pack's entries
     */
    private static Set<String> unzip(Path zip, Path into) throws IOException {
        Set<String> top = new TreeSet<>();
        Path root = into.toAbsolutePath().normalize();
        try (InputStream raw = Files.newInputStream(zip);
                 ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Normalising before the prefix check catches ../ in entry names.
                Path to = root.resolve(entry.getName()).normalize();
                if (!to.startsWith(root)) {
                    continue; // an entry escaping the folder is skipped
                }
                // Only names with a slash after the first character add a top folder. Root files
                // such as pack.mcmeta add nothing.
                int slash = entry.getName().indexOf('/');
                if (slash > 0) {
                    top.add(entry.getName().substring(0, slash));
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    // A repeated entry name overwrites the earlier one, so the last one wins.
                    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return top;
    }

    /** Whatever of the configured executable is actually there, with or without {@code .exe}. */
    private static Path executable(Path configured) {
        if (Files.isRegularFile(configured)) {
            return configured;
        }
        Path exe = configured.resolveSibling(configured.getFileName() + ".exe");
        return Files.isRegularFile(exe) ? exe : null;
    }

    /** What a squashed copy is cached under: the pack, the options and the PackSquash binary. */
    private static String key(BuiltPack pack, Path executable, byte[] options) throws IOException {
        MessageDigest digest = sha1Digest();
        digest.update(pack.sha1().getBytes(StandardCharsets.UTF_8));
        // The zero bytes keep the fields apart so their contents cannot run together.
        digest.update((byte) 0);
        digest.update(options);
        digest.update((byte) 0);
        // A replaced PackSquash must not be served a stale copy.
        digest.update((Files.size(executable) + ":" + Files.getLastModifiedTime(executable).toMillis())
                .getBytes(StandardCharsets.UTF_8));
        // The first 16 hex characters, 64 bits of the digest. removeOlder depends on this length.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
    }

    private static String sha1(Path file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the bundle's other squashed copies, which are under keys no longer asked for. */
    private static void removeOlder(Path folder, String bundle, Path keep) {
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(p -> {
                String name = p.getFileName().toString();
                return name.startsWith(bundle + "-")
                        && name.endsWith(".zip")
                        && name.length() == bundle.length() + 1 + 16 + 4
                        && !p.equals(keep);
            }).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // cache hygiene only
                }
            });
        } catch (IOException e) {
            // cache hygiene only
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order removes children before their folders.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // cleanup
                        }
                    });
        } catch (IOException e) {
            // cleanup
        }
    }

    private static String mib(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0);
    }

    /** Logs a warning once per distinct message. */
    private void sayOnce(String message) {
        // The set only grows. Messages that name a bundle or path are each logged once.
        if (said.add(message)) {
            logger.warning(message);
        }
    }
}
