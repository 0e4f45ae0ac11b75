package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The server end of the proxy link on {@code rpengine:proxy}: it sends the pack
 * stack this server wants loaded, streams a pack's bytes when the proxy asks for
 * one it was offered, and relays load statuses reported back to {@link PackLoads}.
 */
public final class ProxyBridge implements PluginMessageListener {

    public static final String CHANNEL = "rpengine:proxy";
    static final int VERSION = 2;

    /** A frame listing the packs to load. */
    static final byte STACK = 1;

    /** A request for one pack's bytes, by SHA1. */
    static final byte NEED = 2;

    /** A frame carrying one slice of a pack's bytes. */
    static final byte CHUNK = 3;

    /** A report of how a pack's load went. */
    static final byte STATUS = 4;

    /** The most bytes one frame carries. */
    private static final int CHUNK_SIZE = 256 * 1024;

    private final Plugin plugin;
    private final PackLoads loads;
    private final Logger logger;
    private final Map<String, Path> files = new ConcurrentHashMap<>();

    /**
     * The packs offered to each player and not yet sent, so a peer can only
     * claim a pack it was actually offered.
     */
    private final Owed owed = new Owed();

    /** Maps a pack's SHA1 to the source identifier sent to the proxy; the identity by default. */
    private volatile Function<String, String> identity = Function.identity();

    public ProxyBridge(Plugin plugin, PackLoads loads, Logger logger) {
        this.plugin = plugin;
        this.loads = loads;
        this.logger = logger;
    }

    /**
     * Sets how a built pack's SHA1 maps to the source identifier sent to the
     * proxy; null restores the identity.
     */
    public void identity(Function<String, String> sourceOf) {
        this.identity = sourceOf == null ? Function.identity() : sourceOf;
    }

    /** Opens the channel in both directions on this server. */
    public void register() {
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    /** Whether this player's connection listens on the proxy channel. */
    public boolean carries(Player player) {
        return player != null && player.getListeningPluginChannels().contains(CHANNEL);
    }

    /**
     * Sends the stack this server wants loaded for this player, and records the
     * offered packs so the proxy may pull each of them once.
     *
     * @param urlOf the link for a built pack
     */
    public void sendStack(Player player, List<BuiltPack> packs, Function<BuiltPack, String> urlOf,
                          String prompt, boolean required) {
        // Keeps the file map bounded: past 256 entries it is cleared and
        // repopulated with whatever this pass sends.
        if (files.size() > 256) { files.clear(); }

        List<Entry> entries = new ArrayList<>(packs.size());
        for (BuiltPack p : packs) {
            // A pack without a file is still offered; a NEED for it finds no file and is logged.
            if (p.file() != null) { files.put(p.sha1(), p.file()); }
            entries.add(new Entry(p.uuid(), p.sha1(), identity.apply(p.sha1()),
                                  urlOf.apply(p), p.size()));
        }
        // This replaces the earlier offer, so a pack from a previous stack that is not in this one
        // can no longer be pulled.
        owed.offered(player.getUniqueId(), packs.stream().map(BuiltPack::sha1).toList());
        player.sendPluginMessage(plugin, CHANNEL, stackMessage(prompt, required, entries));
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Every frame opens with the version byte, then the type byte. Anything shorter, or of
        // another version, is ignored.
        if (!CHANNEL.equals(channel) || message.length < 2 || message[0] != VERSION) { return; }
        try {
            switch (message[1]) {
                case NEED -> sendPack(player, readNeed(message));
                case STATUS -> {
                    Status status = readStatus(message);
                    // Any other status is ignored.
                    if (status.status().equals("SUCCESSFULLY_LOADED")) {
                        loads.confirmed(player.getUniqueId(), status.pack());
                    } else if (status.status().equals("DECLINED")) {
                        loads.declined(player.getUniqueId(), status.pack());
                    }
                }
                default -> {}
            }
        } catch (IOException e) {
            logger.warning("Unreadable message from the proxy: " + e.getMessage());
        }
    }

    /**
     * Streams this server's copy of a pack back to the proxy, chunk by chunk.
     *
     * <p>Only a pack the player was actually offered, and not yet sent, goes out.
     */
    private void sendPack(Player player, String sha1) throws IOException {
        // The claim is used up before the file is checked, so a missing file still costs it. Only
        // the next sendStack offers the pack again.
        if (!owed.claim(player.getUniqueId(), sha1)) {
            return;
        }
        Path file = files.get(sha1);
        if (file == null || !Files.isRegularFile(file)) {
            logger.warning("The proxy asked for pack " + sha1.substring(0, Math.min(8, sha1.length()))
                    + ", which this server no longer has. It is offered again on the next send.");
            return;
        }
        long size = Files.size(file);
        // An empty file still goes out as one (empty) chunk.
        int total = (int) Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        try (InputStream in = Files.newInputStream(file)) {
            for (int index = 0; index < total; index++) {
                // readNBytes fills the whole buffer unless the file ends first, so only the last
                // chunk is short.
                byte[] bytes = in.readNBytes(CHUNK_SIZE);
                player.sendPluginMessage(plugin, CHANNEL, chunkMessage(sha1, index, total, bytes));
            }
        }
    }

    /**
     * The packs offered to each player and not yet sent: the boundary that stops
     * a connected peer from claiming any SHA1 and reading the file behind it.
     */
    static final class Owed {

        /** How many players are remembered before the map is cleared. */
        private static final int MOST_PLAYERS = 4096;

        private final Map<UUID, Set<String>> byPlayer = new ConcurrentHashMap<>();

        /** Records which packs just went out to this player, replacing whatever was owed there. */
        void offered(UUID player, List<String> sha1s) {
            // A new player past the limit drops every outstanding offer, not just one. A player
            // already present only has their own entry replaced.
            if (byPlayer.size() >= MOST_PLAYERS && !byPlayer.containsKey(player)) {
                byPlayer.clear();
            }
            Set<String> open = ConcurrentHashMap.newKeySet();
            open.addAll(sha1s);
            byPlayer.put(player, open);
        }

        /**
         * Consumes a claim, so each offered pack can be pulled once. Returns
         * whether the pack was offered and has not yet been sent.
         */
        boolean claim(UUID player, String sha1) {
            Set<String> open = byPlayer.get(player);
            // Concurrent key sets reject null, so a null SHA1 is refused before remove. remove
            // reports whether the pack was present, so a second claim of the same pack fails.
            return open != null && sha1 != null && open.remove(sha1);
        }
    }

    /** One pack to offer: its id, SHA1, source identifier, link and size. */
    record Entry(UUID id, String sha1, String source, String url, long size) {}

    @FunctionalInterface
    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * writeUTF caps each string at 65535 encoded bytes. A longer prompt, SHA1, source or link
     * fails with an IOException, which write throws on as UncheckedIOException.
     */
    static byte[] stackMessage(String prompt, boolean required, List<Entry> packs) {
        return write(out -> {
            out.writeByte(STACK);
            out.writeUTF(prompt == null ? "" : prompt);
            out.writeBoolean(required);
            out.writeInt(packs.size());
            for (Entry pack : packs) {
                // The id goes as two longs.
                out.writeLong(pack.id().getMostSignificantBits());
                out.writeLong(pack.id().getLeastSignificantBits());
                out.writeUTF(pack.sha1());
                out.writeUTF(pack.source());
                out.writeUTF(pack.url() == null ? "" : pack.url());
                out.writeLong(pack.size());
            }
        });
    }

    /** One frame of a pack's bytes: the slice's index, the total count and the slice's length. */
    static byte[] chunkMessage(String sha1, int index, int total, byte[] bytes) {
        return write(out -> {
            out.writeByte(CHUNK);
            out.writeUTF(sha1);
            out.writeInt(index);
            out.writeInt(total);
            out.writeInt(bytes.length);
            out.write(bytes);
        });
    }

    static String readNeed(byte[] message) throws IOException {
        // Only the SHA1 is read; any bytes after it are ignored.
        return body(message).readUTF();
    }

    /** A report of how a pack's load went. */
    record Status(UUID pack, String status) {}

    /** Reads a STATUS frame. */
    static Status readStatus(byte[] message) throws IOException {
        DataInputStream in = body(message);
        // Arguments evaluate left to right, so the first long read is the most significant half,
        // matching stackMessage.
        UUID pack = new UUID(in.readLong(), in.readLong());
        return new Status(pack, in.readUTF());
    }

    private static DataInputStream body(byte[] message) {
        // This skips the version and type bytes; onPluginMessageReceived checks the length is at
        // least 2 first.
        return new DataInputStream(new ByteArrayInputStream(message, 2, message.length - 2));
    }

    private static byte[] write(Writer body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            body.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The bytes are taken after the try has closed the stream, so every written byte is in the
        // array.
        return bytes.toByteArray();
    }
}
