/*
 * Tests how a built pack reaches joining players in own-port, upload and same-port modes, as set
 * in a config.yml written before the plugin starts. Each test reads what the player was sent, a
 * line of the form resource pack, URL and sha1 with an optional prompt, and most then fetch that
 * URL over HTTP and compare the body with the pack file. Upload tests run a StandinPackHost and
 * poll, since the upload finishes on another thread. Other tests cover falling back to this
 * server's copy after a failed download, the address built from an IPv6 virtual host and handing
 * the pack to a proxy.
 */
package ai.resourcepack.engine.core.serve;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.core.Running;
import ai.resourcepack.engine.libs.common.host.PackUploader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PlayerBehaviour;
import standin.Things;
import standin.packhost.StandinPackHost;

class PackDeliveryTest {

    @Test
    void ownPortJoinIsSentTheLinkAndSha1(@TempDir Path folder) throws IOException {
        int port = freePort();
        // The link is the public address, then /packs/, the pack name main, and the sha1 as the
        // file name.
        config(folder, "  mode: own-port\n  port: " + port + "\n  public-address: \"http://127.0.0.1:" + port + "\"\n");
        try (Running running = new Running(folder, "pack")) {
            String sha1 = running.plugin.packs().get(0).sha1();
            running.run("join Alex");
            Player alex = running.server.getPlayerExact("Alex");
            assertEquals(List.of("resource pack http://127.0.0.1:" + port + "/packs/main/" + sha1 + ".zip " + sha1),
                    running.sent(alex));
        }
    }

    @Test
    void thePromptOfConfigYmlAndWhetherThePackIsRequiredGoWithIt(@TempDir Path folder) throws IOException {
        int port = freePort();
        // prompt: is not indented, so it is a top-level key; its <red> tag reaches the player as
        // the section-sign colour code c.
        config(folder, "  mode: own-port\n  port: " + port + "\nprompt:\n  text: \"<red>Take it\"\n  required: true\n");
        try (Running running = new Running(folder, "pack")) {
            running.run("join Alex");
            // What was sent is passed as the failure message, so a mismatch shows the actual line.
            assertTrue(sent(running, "Alex").get(0).endsWith(" required prompt: \u00a7cTake it"), sent(running, "Alex").toString());
        }
    }

    @Test
    void theOwnPortLinkServesTheZip(@TempDir Path folder) throws Exception {
        int port = freePort();
        config(folder, "  mode: own-port\n  port: " + port + "\n  public-address: \"http://127.0.0.1:" + port + "\"\n");
        try (Running running = new Running(folder, "pack")) {
            running.run("join Alex");
            BuiltPack pack = running.plugin.packs().get(0);
            // fetch also asserts a 200 status before the bytes are compared.
            assertArrayEquals(Files.readAllBytes(pack.file()), fetch(link(running, "Alex")));
        }
    }

    @Test
    void uploadModeLinksToThePackHostWhichServesTheZip(@TempDir Path folder) throws Exception {
        // Port 0 lets the system choose the pack host's port; base() gives the address it ended up
        // on.
        try (StandinPackHost packHost = new StandinPackHost(0)) {
            config(folder, "  mode: upload\n  pack-host: \"" + packHost.base() + "\"\n");
            try (Running running = new Running(folder, "pack")) {
                BuiltPack pack = running.plugin.packs().get(0);
                running.run("join Alex");
                String link = awaitLink(running, "Alex");
                // In upload mode the link points at the pack host, under the pack name and sha1,
                // not at this server.
                assertEquals(packHost.base() + "/main/" + pack.sha1() + ".zip", link);
                assertArrayEquals(Files.readAllBytes(pack.file()), fetch(link));
            }
        }
    }

    @Test
    void aFailedPackHostDownloadIsSentThisServersCopyOnce(@TempDir Path folder) throws Exception {
        int port = freePort();
        try (StandinPackHost packHost = new StandinPackHost(0)) {
            config(folder, "  mode: upload\n  fallback-on-download-failure: true\n  pack-host: \"" + packHost.base()
                    + "\"\n  port: " + port + "\n  public-address: \"http://127.0.0.1:" + port + "\"\n");
            try (Running running = new Running(folder, "pack")) {
                running.run("join Alex");
                assertTrue(awaitLink(running, "Alex").startsWith(packHost.base()));
                // After ACCEPTED, the failed download is answered with a second pack line pointing
                // at this server's own-port address.
                running.run("pack Alex ACCEPTED", "pack Alex FAILED_DOWNLOAD");
                String local = link(running, "Alex");
                assertEquals("http://127.0.0.1:" + port + "/packs/main/" + running.plugin.packs().get(0).sha1() + ".zip", local);
                assertArrayEquals(Files.readAllBytes(running.plugin.packs().get(0).file()), fetch(local));
                // Served from here now, so another failure is not answered again.
                int sends = sent(running, "Alex").size();
                running.run("pack Alex ACCEPTED", "pack Alex FAILED_DOWNLOAD");
                assertEquals(sends, sent(running, "Alex").size());
            }
        }
    }

    @Test
    void aFailureWithoutAcceptedIsNotAnswered(@TempDir Path folder) throws Exception {
        try (StandinPackHost packHost = new StandinPackHost(0)) {
            config(folder, "  mode: upload\n  fallback-on-download-failure: true\n  pack-host: \"" + packHost.base()
                    + "\"\n  port: " + freePort() + "\n");
            try (Running running = new Running(folder, "pack")) {
                running.run("join Alex");
                awaitLink(running, "Alex");
                // A failure with no ACCEPTED before it adds nothing to the single join line.
                running.run("pack Alex FAILED_DOWNLOAD");
                assertEquals(1, sent(running, "Alex").size());
            }
        }
    }

    @Test
    void uploadModeUploadsAPackThatHasItsOwnUrl(@TempDir Path folder) throws Exception {
        try (StandinPackHost packHost = new StandinPackHost(0)) {
            Path zip = Files.write(folder.resolve("main.zip"), new byte[] {1, 2, 3});
            // The pack carries its own URL on another host, yet upload mode still uploads the file
            // and reports the host's URL.
            BuiltPack pack = new BuiltPack("main", zip, "0123", 3, 1, "http://127.0.0.1:1/elsewhere.zip");
            // Runnable::run as the executor runs each task it is handed on the calling thread; the
            // last argument is null.
            PackHost host = PackHost.create(PackHost.Mode.UPLOAD, "", new PackUploader(packHost.base()), Runnable::run, null);
            AtomicReference<Optional<String>> url = new AtomicReference<>();
            host.register(pack);
            // The callback stores whatever url reports for main once that pack has settled.
            host.whenSettled("main", () -> url.set(host.url("main")));
            // Polls up to 100 times at 50 ms, five seconds in all; a callback that never ran
            // leaves null and fails the assertion.
            for (int i = 0; i < 100 && url.get() == null; i++) Thread.sleep(50);
            // Stopped before the checks, so it runs whether or not they pass.
            host.stop();
            assertEquals(Optional.of(packHost.base() + "/main/0123.zip"), url.get());
            assertArrayEquals(new byte[] {1, 2, 3}, fetch(url.get().get()));
        }
    }

    @Test
    void samePortServesThePackOnTheGamePortAndLeavesOtherConnectionsAlone(@TempDir Path folder) throws Exception {
        config(folder, "  mode: same-port\n");
        try (Running running = new Running(folder, "pack")) {
            BuiltPack pack = running.plugin.packs().get(0);
            // In same-port mode the link uses the game server's own port.
            String link = "http://127.0.0.1:" + running.server.getPort() + "/packs/main/" + pack.sha1() + ".zip";
            running.run("join Alex");
            assertEquals(List.of("resource pack " + link + " " + pack.sha1()), sent(running, "Alex"));
            assertArrayEquals(Files.readAllBytes(pack.file()), fetch(link));
            HttpResponse<Void> head = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
            // HEAD returns the sha1 as a quoted ETag and the file's size as Content-Length; a
            // missing length reads as -1 and fails.
            assertEquals(Optional.of("\"" + pack.sha1() + "\""), head.headers().firstValue("ETag"));
            assertEquals(Files.size(pack.file()), head.headers().firstValueAsLong("Content-Length").orElse(-1));
            // A game's handshake reaches the server's own handler, which here sends it back.
            try (Socket game = new Socket(InetAddress.getLoopbackAddress(), running.server.getPort())) {
                // The timeout makes a missing echo fail within five seconds instead of hanging the
                // test.
                game.setSoTimeout(5000);
                byte[] handshake = {0x10, 0x00, (byte) 0xFB, 0x05};
                game.getOutputStream().write(handshake);
                // The bytes are not an HTTP request and must come back unchanged.
                assertArrayEquals(handshake, game.getInputStream().readNBytes(handshake.length));
            }
        }
    }

    @Test
    void anIpv6VirtualHostIsBracketed(@TempDir Path folder) {
        // No content is loaded; only a player and the address lookup are needed.
        try (Running running = new Running(folder, null)) {
            Player alex = running.server.join("Alex");
            // The player's virtual host is set to the IPv6 loopback, given here in short form.
            Things.behaviour(alex).thing().value("VirtualHost", new InetSocketAddress("::1", 25565));
            LoginAddresses addresses = new LoginAddresses(running.server::getPlayer, 25565);
            // The address comes back in full form, and because it holds colons it is bracketed
            // before :25565.
            assertEquals("[0:0:0:0:0:0:0:1]:25565", addresses.apply(alex.getUniqueId()));
        }
    }

    @Test
    void behindRpeProxyTheProxyIsHandedTheStack(@TempDir Path folder) throws IOException {
        int port = freePort();
        config(folder, "  mode: own-port\n  port: " + port + "\n  public-address: \"http://127.0.0.1:" + port + "\"\n"
                + "proxy:\n  enabled: true\n");
        try (Running running = new Running(folder, "pack")) {
            running.run("join Bob");
            // Without the channel the first player is sent the pack directly, as one line.
            assertEquals(1, sent(running, "Bob").size());
            running.run("quit Bob");
            // A connection through RPE Proxy listens on its channel from the start.
            running.server.getPluginManager().registerEvents(new org.bukkit.event.Listener() {
                // LOWEST priority handlers run first in Bukkit, so the channel is already listed
                // when later join handlers run.
                @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
                public void on(org.bukkit.event.player.PlayerJoinEvent event) {
                    event.getPlayer().getListeningPluginChannels().add(ProxyBridge.CHANNEL);
                }
            }, running.plugin);
            running.run("join Alex");
            // Nothing goes to the player directly; a single plugin message goes out on the proxy
            // channel, with STACK as its second byte.
            assertEquals(List.of(), sent(running, "Alex"));
            List<standin.Messengers.Sent> frames = running.server.messengers().sent;
            assertEquals(1, frames.size());
            assertEquals(ProxyBridge.CHANNEL, frames.get(0).channel());
            assertEquals(ProxyBridge.STACK, frames.get(0).message()[1]);
        }
    }

    private static void config(Path folder, String host) throws IOException {
        // The config has to be written before Running starts the plugin.
        Path file = folder.resolve("plugins/RPEngine/config.yml");
        Files.createDirectories(file.getParent());
        // Each host string must indent its lines by two spaces to sit under host:; a line without
        // indent, such as prompt: or proxy:, opens a top-level key.
        Files.writeString(file, "config-version: 10\nhost:\n" + host);
    }

    private static int freePort() throws IOException {
        // Binding port 0 on loopback asks the system for a free port; the socket closes on return
        // so the plugin can bind that number.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static List<String> sent(Running running, String name) {
        // The live list of lines the player received; callers compare its size before and after to
        // count new sends.
        return ((PlayerBehaviour) Things.behaviour(running.server.getPlayerExact(name))).received;
    }

    /** The link of the last pack the player was sent. */
    private static String link(Running running, String name) {
        List<String> got = sent(running, name);
        return got.get(got.size() - 1).split(" ")[2];
    }

    /** Ticks until the player was sent a pack (an upload runs on its own thread), then its link. */
    private static String awaitLink(Running running, String name) throws InterruptedException {
        // Up to 200 rounds of 25 ms, five seconds in all, each also running one tick so the pack
        // can be sent once the upload is done.
        for (int i = 0; i < 200 && sent(running, name).isEmpty(); i++) {
            Thread.sleep(25);
            running.run("tick 1");
        }
        return link(running, name);
    }

    private static byte[] fetch(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 fails the test before the body is used.
        assertEquals(200, response.statusCode());
        return response.body();
    }
}
