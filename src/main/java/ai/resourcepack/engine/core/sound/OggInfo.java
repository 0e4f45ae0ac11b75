package ai.resourcepack.engine.core.sound;

import java.util.Optional;

/**
 * The header of an Ogg Vorbis file, read rather than decoded: enough to know how a sound can be played
 * and how long it runs, without a codec.
 *
 * <p>The length is not in the header: only the granule position of the last page says how many samples
 * the file holds, so that has to be found at the end of the file.</p>
 */
public record OggInfo(boolean vorbis, int channels, int sampleRate, double seconds) {

    /** Two or more channels. */
    public boolean stereo() {
        return channels >= 2;
    }

    /** Read a file, or say there is no Ogg file to read here. */
    public static Optional<OggInfo> read(byte[] bytes) {
        if (bytes == null || bytes.length < 28 || !capture(bytes, 0)) {
            return Optional.empty();
        }
        int segments = bytes[26] & 0xFF;
        int packet = 27 + segments;
        if (packet + 16 > bytes.length) {
            return Optional.empty();
        }
        if (!matches(bytes, packet, "\u0001vorbis")) {
            // Ogg, and not Vorbis: nothing more is read from it.
            return Optional.of(new OggInfo(false, 0, 0, 0));
        }
        // The identification header: packet type, "vorbis", version (4), channels (1), rate (4).
        int channels = bytes[packet + 11] & 0xFF;
        int rate = (int) little(bytes, packet + 12, 4);
        return Optional.of(new OggInfo(true, channels, rate, seconds(bytes, rate)));
    }

    /**
     * The length, from the last page's granule position. A zero granule says nothing about length, so
     * this walks back to the last page with a positive one.
     */
    private static double seconds(byte[] bytes, int rate) {
        if (rate <= 0) {
            return 0;
        }
        for (int at = bytes.length - 27; at >= 0; at--) {
            if (!capture(bytes, at)) {
                continue;
            }
            long granule = little(bytes, at + 6, 8);
            if (granule > 0) {
                return granule / (double) rate;
            }
        }
        return 0;
    }

    /** "OggS", which is what every page opens with. */
    private static boolean capture(byte[] bytes, int at) {
        return matches(bytes, at, "OggS");
    }

    private static boolean matches(byte[] bytes, int at, String text) {
        if (at < 0 || at + text.length() > bytes.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (bytes[at + i] != (byte) text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long little(byte[] bytes, int at, int width) {
        long value = 0;
        for (int i = width - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[at + i] & 0xFF);
        }
        return value;
    }
}
