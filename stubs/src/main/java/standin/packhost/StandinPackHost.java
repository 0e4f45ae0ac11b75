/*
 * Stand-in for the outside pack host that upload mode sends packs to: a small HTTP server on loopback that keeps
 * what is PUT to it and serves it back on GET and HEAD. Run on its own:  StandinPackHost [port]  (default 8282).
 */
package standin.packhost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandinPackHost implements AutoCloseable {
    private final HttpServer server;
    /** What was uploaded, by path. */
    public final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    /** Listens on {@code port} of the loopback address; 0 takes any free port. */
    public StandinPackHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL uploads go under. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            switch (exchange.getRequestMethod()) {
                case "PUT" -> {
                    stored.put(path, exchange.getRequestBody().readAllBytes());
                    exchange.sendResponseHeaders(201, -1);
                }
                case "GET", "HEAD" -> {
                    byte[] body = stored.get(path);
                    if (body == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Type", "application/zip");
                    boolean head = exchange.getRequestMethod().equals("HEAD");
                    exchange.sendResponseHeaders(200, head ? -1 : body.length);
                    if (!head) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                }
                default -> exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandinPackHost host = new StandinPackHost(args.length > 0 ? Integer.parseInt(args[0]) : 8282);
        System.out.println("[pack host] serving uploads at " + host.base());
    }
}
