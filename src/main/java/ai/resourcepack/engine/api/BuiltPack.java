package ai.resourcepack.engine.api;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

/**
 * One built resource pack: the zip of one bundle and its sha1.
 *
 * @param bundle  the bundle it was built from
 * @param file    the zip
 * @param sha1    the zip's sha1, in hex
 * @param size    the zip's size in bytes
 * @param entries how many files it holds
 * @param url     where players download it when that is elsewhere than this server, or empty
 */
public record BuiltPack(String bundle, Path file, String sha1, long size, int entries, String url) {

    /** A pack served from this server, with no outside link. */
    public static BuiltPack of(String bundle, Path file, String sha1, long size, int entries) {
        return new BuiltPack(bundle, file, sha1, size, entries, "");
    }

    /**
     * The pack's id on the client. It is the same for every build of a bundle, so a player sent a
     * new build has it replace the old one instead of stacking both.
     */
    public UUID uuid() {
        return UUID.nameUUIDFromBytes(("rpengine:" + bundle).getBytes(StandardCharsets.UTF_8));
    }
}
