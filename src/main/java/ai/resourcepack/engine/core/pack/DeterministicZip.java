package ai.resourcepack.engine.core.pack;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The files of one pack, by zip path, written as a zip whose bytes depend on nothing but the
 * entries: sorted by path, every entry with the same date. The same entries give the same zip and
 * so the same sha1, and a rebuild with nothing changed sends players nothing new.
 */
public final class DeterministicZip {

    /** The date every entry carries, in place of the time it was written. */
    private static final LocalDateTime DATE = LocalDateTime.of(2000, 1, 1, 0, 0);

    private final TreeMap<String, byte[]> entries = new TreeMap<>();

    /** Puts the bytes at the path, replacing what was there. */
    public void add(String path, byte[] bytes) {
        entries.put(path, bytes);
    }

    /** The bytes at the path, or {@code null} when there are none. */
    public byte[] get(String path) {
        return entries.get(path);
    }

    public boolean has(String path) {
        return entries.containsKey(path);
    }

    public void remove(String path) {
        entries.remove(path);
    }

    /** Every path, sorted; a view that follows later changes. */
    public Set<String> paths() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** How many entries there are. */
    public int size() {
        return entries.size();
    }

    /**
     * Writes the zip to {@code file} and returns its sha1 in hex. The zip is written beside the
     * file first and then moved over it, so a reader never sees half a zip.
     */
    public String writeTo(Path file) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Path partial = file.resolveSibling(file.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(
                new BufferedOutputStream(Files.newOutputStream(partial)), sha1))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                // A local date is stored as given, whatever the server's time zone.
                zipEntry.setTimeLocal(DATE);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
        return HexFormat.of().formatHex(sha1.digest());
    }
}
