package ai.resourcepack.engine.core.distribution;

import ai.resourcepack.engine.api.ContentId;
import ai.resourcepack.engine.core.pack.PlainPack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * The published pack, copied into a folder under the content root.
 *
 * <p>The folder is replaced on every publication. A file changed by hand is
 * copied under {@link #BACKUPS} before it is replaced.
 */
public final class StudioPackMirror {

    /** Folder under the data folder where replaced files are kept. */
    public static final String BACKUPS = "studio-backups";

    /** Prefix of the folder names this mirror writes. */
    static final String PREFIX = "studio-";

    static final String README = "STUDIO.txt";
    static final String CONTENT_FILE = "studio-content.json";

    private static final String STATE = "distribution-files.json";
    private static final String STAGING = "distribution-staging";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final String README_TEXT = """
            This folder is the pack this server publishes from ResourcePack AI Studio.

            RP Engine writes it whenever a new version is published, and replaces
            everything in it when it does. Change the pack in Studio and publish it
            again; it arrives here within a minute.

            Files changed here by hand are copied to plugins/RPEngine/studio-backups/
            before they are replaced, so nothing is lost.

            To keep this folder as your own and stop updating it:
              /rp distribute off --keep
            """;

    private final Path contentRoot;
    private final Path dataFolder;
    private State state;

    public StudioPackMirror(Path contentRoot, Path dataFolder) {
        this.contentRoot = contentRoot;
        this.dataFolder = dataFolder;
        this.state = readState();
    }

    /** The release this folder was last written from, or "" when there is none. */
    public synchronized String releaseId() {
        // A recorded folder that was deleted by hand reports no release, although the state is
        // kept.
        return state != null && Files.isDirectory(contentRoot.resolve(state.folder))
                ? state.releaseId : "";
    }

    /** The namespace written here, or null when the engine has written no folder. */
    public synchronized String folder() {
        return state == null ? null : state.folder;
    }

    /**
     * What a publication left behind: what was written, where.
     * {@code keptEdits == 0} means nothing was set aside and {@code backup} is
     * null; otherwise the previous folder's file changes were copied there.
     */
    public record Installed(String folder, int keptEdits, Path backup) {}

    /**
     * Replaces this server's folder with the given release. The previous folder
     * goes away, or is kept under {@link #BACKUPS} when the server owner changed
     * it; {@code studio-content.json} is written into the folder when content is
     * given.
     *
     * @return what was written, and whether anything was set aside (see
     *         {@link Installed})
     * @throws IOException the release is not a pack, or the folder cannot be written
     */
    public synchronized Installed install(Path zip, String packId, String releaseId,
                                          String content) throws IOException {
        String folder = folderFor(packId);
        Path staging = dataFolder.resolve(STAGING);
        // Clears anything an earlier run left in staging, so the extracted pack holds only this
        // release's files.
        deleteTree(staging);
        if (!PlainPack.extract(zip, staging)) {
            // A failed extraction removes staging too, and the current folder is left untouched.
            deleteTree(staging);
            throw new IOException("the published pack is not a resource pack");
        }

        Path backup = null;
        // A previous folder under another name is put away against its recorded
        // hashes; a target folder the engine has no record of is kept in full.
        int kept = 0;
        if (state != null && !state.folder.equals(folder)) {
            Saved saved = putAway(contentRoot.resolve(state.folder), state);
            backup = saved.where;
            kept += saved.count;
        }
        Path target = contentRoot.resolve(folder);
        // Recorded hashes are compared only when the target is the folder the engine last wrote.
        // Otherwise known is null and every file in the target counts as edited and is backed up.
        Saved saved = putAway(target, state != null && state.folder.equals(folder) ? state : null);
        // When both put-aways saved files, only the previous folder's backup path is reported,
        // though kept counts both.
        backup = backup != null ? backup : saved.where;
        kept += saved.count;
        // The target was deleted by putAway, so the copy lands in an empty folder.
        copyTree(staging, target);
        deleteTree(staging);
        if (content != null && !content.isBlank()) {
            Files.writeString(target.resolve(CONTENT_FILE), content, StandardCharsets.UTF_8);
        }
        Files.writeString(target.resolve(README), README_TEXT, StandardCharsets.UTF_8);

        // Hashes are taken after the content file and README are written. A later put-away then
        // treats them as engine files unless they were changed.
        state = new State(folder, releaseId, hashes(target));
        // The state is saved only after the folder is in place, so a failure before this leaves
        // the old record.
        writeState();
        return new Installed(folder, kept, backup);
    }

    /**
     * Lets the engine stop updating the folder.
     *
     * @param keep true to release the folder as the server owner's own;
     *             false to take it away (kept under {@link #BACKUPS} when the
     *             owner changed what the engine wrote)
     * @return whether the engine had written a folder
     */
    public synchronized boolean remove(boolean keep) throws IOException {
        if (state == null) {
            return false;
        }
        Path target = contentRoot.resolve(state.folder);
        if (keep) {
            // Keeping removes only the README; every other file stays as the owner's.
            Files.deleteIfExists(target.resolve(README));
        } else {
            putAway(target, state);
        }
        state = null;
        // The state file goes too, so a restart reads no state and treats any folder as unknown.
        Files.deleteIfExists(dataFolder.resolve(STATE));
        return true;
    }

    /** The folder name for a pack id, or "studio-pack" when it makes no valid namespace. */
    static String folderFor(String packId) {
        String name = PlainPack.namespaceFor(PREFIX + (packId == null ? "" : packId) + ".zip");
        // The name must be longer than the prefix, so a name with nothing after "studio-" falls
        // back.
        return ContentId.isValidNamespace(name) && name.length() > PREFIX.length()
                ? name : "studio-pack";
    }

    private record Saved(Path where, int count) {}

    /**
     * Deletes the folder. A file whose hash matches what the engine recorded is
     * dropped; any other file was changed or added by hand and is copied under
     * {@link #BACKUPS} before it goes.
     */
    private Saved putAway(Path folder, State known) throws IOException {
        if (!Files.isDirectory(folder)) {
            return new Saved(null, 0);
        }
        Map<String, String> now = hashes(folder);
        List<String> edited = new ArrayList<>();
        for (Map.Entry<String, String> file : now.entrySet()) {
            // With no record, every file counts as edited. Files in the record but gone from disk
            // are not counted or restored.
            String recorded = known == null ? null : known.files.get(file.getKey());
            if (!file.getValue().equals(recorded)) {
                edited.add(file.getKey());
            }
        }
        Path where = null;
        if (!edited.isEmpty()) {
            where = dataFolder.resolve(BACKUPS).resolve(LocalDateTime.now().format(STAMP))
                    .resolve(folder.getFileName().toString());
            for (String relative : edited) {
                Path out = where.resolve(relative);
                Files.createDirectories(out.getParent());
                Files.copy(folder.resolve(relative), out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The folder is deleted whether or not anything was backed up.
        deleteTree(folder);
        return new Saved(where, edited.size());
    }

    private static Map<String, String> hashes(Path folder) throws IOException {
        // A TreeMap keeps keys sorted, so the saved state lists files in a stable order.
        Map<String, String> out = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // Separators are normalised to '/' so keys match the recorded ones on any
                // platform.
                out.put(folder.relativize(path).toString().replace('\\', '/'), sha1(path));
            }
        }
        return out;
    }

    private static String sha1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[65536];
        try (InputStream in = Files.newInputStream(file)) {
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two hex digits per byte: SHA-1's 20 bytes give a 40-character string.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so parents exist before files are
            // copied into them.
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path out = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(out);
                } else {
                    Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path folder) throws IOException {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order puts children before their parent, so each directory is empty when it
            // is deleted.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * The fields are not final because Gson fills them when reading the state file.
     */
    private static final class State {
        String folder;
        String releaseId;
        Map<String, String> files;

        State(String folder, String releaseId, Map<String, String> files) {
            this.folder = folder;
            this.releaseId = releaseId;
            this.files = files;
        }
    }

    private State readState() {
        Path file = dataFolder.resolve(STATE);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            State read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), State.class);
            // A missing folder or one that is not a valid namespace drops the whole record.
            if (read == null || read.folder == null || !ContentId.isValidNamespace(read.folder)) {
                return null;
            }
            if (read.releaseId == null) {
                read.releaseId = "";
            }
            if (read.files == null) {
                read.files = Map.of();
            }
            return read;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void writeState() throws IOException {
        // The data folder may not exist yet on the first publication.
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve(STATE), GSON.toJson(state), StandardCharsets.UTF_8);
    }
}
