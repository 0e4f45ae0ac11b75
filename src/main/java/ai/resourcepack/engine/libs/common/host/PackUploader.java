package ai.resourcepack.engine.libs.common.host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Puts packs on the pack host: each under {@code <base>/<bundle>/<sha1>.zip}, so a link never
 * changes its bytes, and a pack the host already holds is not sent again.
 */
public final class PackUploader {

    private final String base;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public PackUploader(final String base) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** The address everything uploaded lives under, without a trailing slash. */
    public String base() {
        return base;
    }

    /**
     * The public link of the pack with this sha1, uploading {@code file} first when the host does
     * not have it yet.
     */
    public String ensure(final String sha1, final Path file, final String bundle) throws IOException, InterruptedException {
        final URI link = URI.create(base + "/" + bundle + "/" + sha1 + ".zip");
        final HttpResponse<Void> held = client.send(HttpRequest.newBuilder(link)
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).timeout(Duration.ofSeconds(30)).build(),
                HttpResponse.BodyHandlers.discarding());
        if (held.statusCode() == 200) return link.toString();
        final HttpResponse<Void> put = client.send(HttpRequest.newBuilder(link)
                .PUT(HttpRequest.BodyPublishers.ofFile(file)).header("Content-Type", "application/zip")
                .timeout(Duration.ofMinutes(10)).build(), HttpResponse.BodyHandlers.discarding());
        if (put.statusCode() / 100 != 2) {
            throw new IOException("the pack host answered " + put.statusCode());
        }
        return link.toString();
    }
}
