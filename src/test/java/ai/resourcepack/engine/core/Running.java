package ai.resourcepack.engine.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.entity.Player;

import standin.Console;
import standin.PlayerBehaviour;
import standin.StandinServer;
import standin.Things;

/** The plug-in started on the stand-in server, as the console starts it, with a test's content. */
public final class Running implements AutoCloseable {
    public final StandinServer server;
    public final RPEngine plugin;
    public final Console console;

    /** Starts in a new folder, with the folders under src/test/resources/{@code content} as content packs. */
    public Running(Path folder, String content) {
        this(folder, content, null);
    }

    /** As above, with another plug-in's stand-in ({@code other} makes it once the server is up) on the server and enabled first. */
    public Running(Path folder, String content, java.util.function.Supplier<org.bukkit.plugin.java.JavaPlugin> other) {
        server = new StandinServer(folder.toFile(), System.out);
        if (other != null) {
            org.bukkit.plugin.java.JavaPlugin first = other.get();
            server.add(first);
            server.enable(first);
        }
        plugin = (RPEngine) server.load();
        noPackHost(plugin.getDataFolder().toPath().resolve("config.yml"));
        if (content != null) copy(Path.of("src/test/resources", content), plugin.getDataFolder().toPath().resolve("content"));
        server.enable(plugin);
        server.scheduler().tick();
        console = new Console(server);
    }

    /** Runs console lines; returns what the console and the players were sent meanwhile. */
    public List<String> run(String... lines) {
        int before = server.console().received.size();
        for (String line : lines) console.run(line);
        return List.copyOf(server.console().received.subList(before, server.console().received.size()));
    }

    /** Everything {@code player} was sent. */
    public List<String> sent(Player player) {
        return ((PlayerBehaviour) Things.behaviour(player)).received;
    }

    /** A file of the main pack the last build wrote, as text, or null when it has none. */
    public String packEntry(String path) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(plugin.packs().get(0).file().toFile())) {
            java.util.zip.ZipEntry entry = zip.getEntry(path);
            return entry == null ? null : new String(zip.getInputStream(entry).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A test that wrote no config.yml gets the shipped one with host.mode none: no pack host runs, so a failed
     * upload would fall back to the game port and send players a pack at some tick of the test.
     */
    private static void noPackHost(Path config) {
        if (Files.exists(config)) return;
        try {
            Files.createDirectories(config.getParent());
            String shipped = Files.readString(Path.of("src/main/resources/config.yml"));
            Files.writeString(config, shipped.replace("\n  mode: upload\n", "\n  mode: none\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void copy(Path from, Path to) {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

}
