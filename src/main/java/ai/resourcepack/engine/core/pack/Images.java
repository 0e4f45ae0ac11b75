package ai.resourcepack.engine.core.pack;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The one way this engine opens and writes an image.
 */
public final class Images {

    private Images() {}

    /** A seekable reader over in-heap bytes.
     *
     *  <p>{@link ImageIO#read(ImageInputStream)} does not close the stream it is handed.
     */
    public static ImageInputStream stream(byte[] data) {
        // The memory cache keeps the seekable buffer in the heap rather than in a temporary file.
        return new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
    }

    /** Decodes an image, or null when no reader claims the bytes — the caller decides what a missing
     *  image means. */
    public static BufferedImage read(byte[] data) throws IOException {
        return ImageIO.read(stream(data));
    }

    /**
     * Writes {@code image} to {@code out} as {@code format} through an image stream that is closed
     * afterwards; fails when no writer for {@code format} exists.
     */
    public static void write(RenderedImage image, String format, OutputStream out) throws IOException {
        // Closing a MemoryCacheImageOutputStream flushes into out but leaves out itself open for
        // the caller.
        try (ImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            // ImageIO.write returns false, rather than throwing, when no writer handles the
            // format.
            if (!ImageIO.write(image, format, ios)) {
                throw new IOException("This Java has no " + format + " writer");
            }
        }
    }

    /** Encodes {@code image} as a PNG. */
    public static byte[] png(RenderedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(image, "png", out);
        // Read only after write returns, because the image stream flushes its bytes into out when
        // it is closed.
        return out.toByteArray();
    }
}
