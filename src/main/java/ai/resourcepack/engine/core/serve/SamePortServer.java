/*
 * Serves pack downloads over the game's own listening sockets. start() finds the server's bound
 * ChannelFutures by reflection and puts an Acceptor first on each listening pipeline. The Acceptor
 * adds an Init to each accepted child, and Init puts a Sniffer first once the child registers. The
 * Sniffer buffers the opening bytes and either hands them back and leaves, or strips the pipeline,
 * parses one request head, resolves the path through the lookup function and writes a single
 * response before closing. The shared active counter caps concurrent 200 responses across
 * connections, and stop() takes only the Acceptors off, so children already set up keep their
 * handlers.
 */
package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.stream.ChunkedNioFile;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Answers pack downloads from the server's own game port, by putting a guard at the entry of every
 * channel the server listens on.
 *
 * <p>The guard looks at the first bytes of each connection. If they start an HTTP {@code GET} or
 * {@code HEAD} request, every other handler is taken off that connection's pipeline and the request is
 * answered here. On any other connection the guard removes itself and hands on what it has read.</p>
 *
 * <p>The listening channels are found by reflection over the running server's fields, by type and not
 * by name. If they cannot be found, {@link #start()} logs a warning and returns {@code false}.</p>
 */
public final class SamePortServer {

    /**
     * Pipeline names: start() checks ACCEPTOR to avoid adding a second guard, and stop() removes
     * the guard by this name.
     */
    private static final String ACCEPTOR = "rpengine_pack_acceptor";
    private static final String INIT = "rpengine_pack_init";
    private static final String SNIFFER = "rpengine_pack_sniffer";
    private static final String CHUNKED = "rpengine_pack_chunked";

    /**
     * The trailing space is part of each prefix, so an opening such as "GETX" is not taken as
     * HTTP.
     */
    private static final byte[] GET = "GET ".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HEAD = "HEAD ".getBytes(StandardCharsets.US_ASCII);

    /**
     * A head over 16384 bytes with no blank line gets 431, a connection not answered 10 seconds
     * after being judged HTTP is closed, a file transfer is cut off after 30 minutes, and at most
     * 64 downloads hold a slot at once.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final long HEADER_MILLIS = 10_000L;
    private static final long RESPONSE_MILLIS = TimeUnit.MINUTES.toMillis(30);
    private static final int MAX_ACTIVE = 64;

    /**
     * Maps the decoded request path to a pack, or to null for a 404; it is called on the
     * connection's event loop.
     */
    private final Function<String, BuiltPack> lookup;
    private final Logger logger;
    /**
     * Listening channels that got an Acceptor, or already had one, kept so stop() can take it off
     * again.
     */
    private final List<Channel> injected = new CopyOnWriteArrayList<>();
    /**
     * Download slots in use across all connections: taken in readRequest and given back in
     * channelInactive, or at once when the cap is exceeded.
     */
    private final AtomicInteger active = new AtomicInteger();
    private volatile boolean running;

    public SamePortServer(final Function<String, BuiltPack> lookup, final Logger logger) {
        this.lookup = lookup;
        this.logger = logger;
    }

    /**
     * Calling it again while running does nothing. Any Throwable from the reflective search is
     * turned into a warning and a false result, and running stays false, so start() can be tried
     * again later.
     */
    public synchronized boolean start() {
        if (this.running) return true;
        final List<ChannelFuture> channels;
        try {
            channels = serverChannels();
        } catch (final Throwable t) {
            this.logger.warning("Could not serve packs on the game port: this server's network listener"
                    + " was not found (" + t + ").");
            return false;
        }
        if (channels.isEmpty()) {
            this.logger.warning("Could not serve packs on the game port: the server is not listening yet.");
            return false;
        }
        for (final ChannelFuture future : channels) {
            final Channel channel = future.channel();
            // A channel that already has a guard is still recorded, so stop() removes that guard
            // too.
            if (channel.pipeline().get(ACCEPTOR) == null) {
                channel.pipeline().addFirst(ACCEPTOR, new Acceptor());
            }
            this.injected.add(channel);
        }
        this.running = true;
        return true;
    }

    public synchronized void stop() {
        // Removal errors are swallowed per channel, so one failing pipeline does not keep the
        // others from being cleaned.
        for (final Channel channel : this.injected) {
            try {
                if (channel.pipeline().get(ACCEPTOR) != null) channel.pipeline().remove(ACCEPTOR);
            } catch (final RuntimeException ignored) {
            }
        }
        this.injected.clear();
        this.running = false;
    }

    public boolean running() {
        return this.running;
    }

    /**
     * The server's listening channels, searched for in every non-static field of a Minecraft type on the
     * server and its superclasses.
     */
    private static List<ChannelFuture> serverChannels() throws ReflectiveOperationException {
        final Object craftServer = Bukkit.getServer();
        // Goes from the Bukkit server object to whatever its public getServer() returns; the
        // listening channels are searched for below that object.
        final Object server = craftServer.getClass().getMethod("getServer").invoke(craftServer);
        for (Class<?> type = server.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                // Only instance fields typed in a net.minecraft package are followed, one level
                // deep, subclass fields before superclass fields; the first field whose value
                // yields a list wins.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                if (!field.getType().getName().startsWith("net.minecraft")) continue;
                field.setAccessible(true);
                final Object value = field.get(server);
                final List<ChannelFuture> futures = value == null ? null : futuresIn(value);
                if (futures != null) return futures;
            }
        }
        throw new NoSuchFieldException("no list of ChannelFuture on the server");
    }

    /**
     * The first non-empty list field of the holder that contains only {@link ChannelFuture}s, or
     * {@code null} if there is none.
     */
    private static List<ChannelFuture> futuresIn(final Object candidate) throws IllegalAccessException {
        for (Class<?> type = candidate.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !List.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                final List<?> list = (List<?>) field.get(candidate);
                if (list == null) continue;
                List<ChannelFuture> futures = new ArrayList<>();
                // Iterates under the list's own monitor; a single element that is not a
                // ChannelFuture disqualifies the whole list.
                synchronized (list) {
                    for (final Object item : list) {
                        if (!(item instanceof ChannelFuture future)) {
                            futures = null;
                            break;
                        }
                        futures.add(future);
                    }
                }
                // An empty list is skipped like a mismatched one, so the search moves on to the
                // next field.
                if (futures != null && !futures.isEmpty()) return futures;
            }
        }
        return null;
    }

    /** Puts an {@link Init} handler on every child channel the listening channel accepts. */
    @ChannelHandler.Sharable
    private final class Acceptor extends ChannelInboundHandlerAdapter {
        /**
         * On a listening channel each read message is a newly accepted child Channel. The message
         * is always passed on, so the server's own handling of the child goes ahead unchanged.
         */
        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
            if (msg instanceof final Channel child) {
                try {
                    // The child is not registered yet; once it is, Init puts the sniffer in front.
                    child.pipeline().addLast(INIT, new Init());
                } catch (final RuntimeException ignored) {
                }
            }
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Runs once per child when it registers: it puts the Sniffer at the head, removes itself even
     * if that failed, and then fires channelRegistered again from the head of the pipeline.
     */
    private final class Init extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRegistered(final ChannelHandlerContext ctx) {
            final ChannelPipeline pipeline = ctx.pipeline();
            try {
                pipeline.addFirst(SNIFFER, new Sniffer());
            } catch (final RuntimeException ignored) {
                // Leave the connection alone.
            }
            pipeline.remove(this);
            pipeline.fireChannelRegistered();
        }
    }

    /**
     * Decides, from the first bytes, whether a connection is a pack download: it is one if it opens
     * with {@code GET } or {@code HEAD }. Once a connection is a download, every other handler is removed
     * from it. Otherwise this handler removes itself and steps out of the way.
     */
    private final class Sniffer extends ChannelInboundHandlerAdapter {
        /**
         * Bytes read so far, held until the verdict or the full request head; answer and
         * channelInactive release it, and a non-HTTP verdict passes it on.
         */
        private ByteBuf seen;
        /**
         * Once set, non-buffer reads are released, and inactive and exception events are no longer
         * passed on.
         */
        private boolean http;
        /**
         * Set when a response starts, after which any further bytes are dropped and the header
         * deadline does nothing.
         */
        private boolean answered;
        /**
         * Whether this connection holds a slot, so channelInactive gives it back exactly once.
         */
        private boolean counted;
        private ScheduledFuture<?> deadline;

        @Override
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
            // Non-buffer messages are not inspected; on an HTTP connection they are released
            // instead of passed on.
            if (!(msg instanceof final ByteBuf in)) {
                if (this.http) ReferenceCountUtil.release(msg);
                else ctx.fireChannelRead(msg);
                return;
            }
            if (this.answered) {
                in.release();
                return;
            }
            // Fragments are merged so the prefix and header scans see contiguous bytes: "GE"
            // followed by "T /p HTTP/1.1\r\n\r\n" becomes one 19-byte buffer, and both inputs are
            // released.
            if (this.seen == null) {
                this.seen = in;
            } else {
                final ByteBuf joined = ctx.alloc().buffer(this.seen.readableBytes() + in.readableBytes());
                joined.writeBytes(this.seen).writeBytes(in);
                this.seen.release();
                in.release();
                this.seen = joined;
            }

            // The verdict is taken once; after becomeHttp, each further read goes straight to
            // readRequest with the grown buffer.
            if (!this.http) {
                final Boolean verdict = this.isHttp(this.seen);
                if (verdict == null) return; // not enough bytes to be sure yet
                if (!verdict) {
                    // Not ours. Hand over what has been read, take the guard out of the way.
                    final ByteBuf mine = this.seen;
                    this.seen = null;
                    // Removed before firing, so the handed-on bytes reach the next handler and
                    // later reads no longer pass through here.
                    ctx.pipeline().remove(this);
                    ctx.fireChannelRead(mine);
                    return;
                }
                this.becomeHttp(ctx);
            }
            this.readRequest(ctx);
        }

        /** {@code true}/{@code false} once decided, {@code null} while the bytes so far are not enough. */
        private Boolean isHttp(final ByteBuf buf) {
            // Each prefix is compared only over the bytes present: "HE" may still be HEAD and
            // gives null, "HX" gives false, and "GET " gives true. An empty buffer matches both
            // prefixes and gives null.
            final boolean couldBeGet = this.startsWith(buf, GET);
            final boolean couldBeHead = this.startsWith(buf, HEAD);
            if (!couldBeGet && !couldBeHead) return false;
            if ((couldBeGet && buf.readableBytes() >= GET.length)
                    || (couldBeHead && buf.readableBytes() >= HEAD.length)) return true;
            return null;
        }

        private boolean startsWith(final ByteBuf buf, final byte[] prefix) {
            final int n = Math.min(buf.readableBytes(), prefix.length);
            for (int i = 0; i < n; i++) {
                if (buf.getByte(buf.readerIndex() + i) != prefix[i]) return false;
            }
            return true;
        }

        private void becomeHttp(final ChannelHandlerContext ctx) {
            this.http = true;
            final ChannelPipeline pipeline = ctx.pipeline();
            // The names are copied so removals do not change the list being walked; afterwards the
            // request is handled only here.
            for (final String name : new ArrayList<>(pipeline.names())) {
                final ChannelHandler handler = pipeline.get(name);
                // Every handler but this one is removed.
                if (handler == null || handler == this) continue;
                try {
                    pipeline.remove(name);
                } catch (final RuntimeException ignored) {
                }
            }
            // Closes a connection that sends a matching prefix and then stalls, if no answer has
            // begun 10 seconds after the verdict.
            this.deadline = ctx.executor().schedule(() -> {
                if (!this.answered) ctx.close();
            }, HEADER_MILLIS, TimeUnit.MILLISECONDS);
        }

        private void readRequest(final ChannelHandlerContext ctx) {
            final int end = this.headerEnd(this.seen);
            // Until the blank line arrives, only a head already over MAX_HEADER_BYTES is answered
            // (431); otherwise it returns and waits for more bytes.
            if (end < 0) {
                if (this.seen.readableBytes() > MAX_HEADER_BYTES) {
                    this.answer(ctx, 431, "Request Header Fields Too Large", null, null, false);
                }
                return;
            }
            // ISO-8859-1 maps each byte to one char, so the head string has exactly end
            // characters.
            final String head = this.seen.toString(this.seen.readerIndex(), end, StandardCharsets.ISO_8859_1);
            // Only the request line is used: "GET /pack.zip HTTP/1.1" splits into three parts,
            // while a double space or a missing version gives 400.
            final String[] requestLine = head.split("\r?\n", 2)[0].split(" ");
            if (requestLine.length != 3) {
                this.answer(ctx, 400, "Bad Request", null, null, false);
                return;
            }
            final String method = requestLine[0].toUpperCase(Locale.ROOT);
            String path;
            try {
                // getPath drops the query and decodes the path, so "/p.zip?x=1" looks up "/p.zip";
                // an unparsable target is answered with 404.
                path = new URI(requestLine[1]).getPath();
            } catch (final URISyntaxException ignored) {
                path = null;
            }
            final BuiltPack pack = path == null ? null : SamePortServer.this.lookup.apply(path);
            if (pack == null || !Files.isReadable(pack.file())) {
                this.answer(ctx, 404, "Not Found", null, null, false);
                return;
            }
            // Concurrent downloads are capped.
            if (SamePortServer.this.active.incrementAndGet() > MAX_ACTIVE) {
                SamePortServer.this.active.decrementAndGet();
                this.answer(ctx, 503, "Service Unavailable", "Retry-After: 5\r\n", null, false);
                return;
            }
            this.counted = true;
            // HEAD gets the same headers, including the real Content-Length, but no body; the ETag
            // is the pack's sha1 in quotes.
            this.answer(ctx, 200, "OK",
                    "Content-Type: application/zip\r\n"
                            + "Cache-Control: public, max-age=31536000, immutable\r\n"
                            + "ETag: \"" + pack.sha1() + "\"\r\n",
                    pack, !"HEAD".equals(method));
        }

        /**
         * Returns the offset, from the reader index, of the first CRLFCRLF, or failing that of the
         * first LFLF, or -1; the terminator is excluded, so for "GET / HTTP/1.1\r\n\r\n" it is 14.
         */
        private int headerEnd(final ByteBuf buf) {
            final int start = buf.readerIndex();
            final int limit = buf.writerIndex();
            for (int i = start; i + 3 < limit; i++) {
                if (buf.getByte(i) == '\r' && buf.getByte(i + 1) == '\n'
                        && buf.getByte(i + 2) == '\r' && buf.getByte(i + 3) == '\n') return i - start;
            }
            for (int i = start; i + 1 < limit; i++) {
                if (buf.getByte(i) == '\n' && buf.getByte(i + 1) == '\n') return i - start;
            }
            return -1;
        }

        private void answer(final ChannelHandlerContext ctx, final int status, final String reason,
                            final String extra, final BuiltPack pack, final boolean body) {
            // Marked first, so reads that arrive meanwhile are dropped and a firing deadline does
            // nothing.
            this.answered = true;
            if (this.seen != null) {
                this.seen.release();
                this.seen = null;
            }
            if (this.deadline != null) this.deadline.cancel(false);

            // Length stays 0 for error responses, whose body is empty. If a pack's size cannot be
            // read, the connection is closed with no response.
            long length = 0;
            if (pack != null) {
                try {
                    length = Files.size(pack.file());
                } catch (final IOException e) {
                    ctx.close();
                    return;
                }
            }
            final String headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                    + (extra == null ? "" : extra)
                    + "Content-Length: " + length + "\r\n"
                    + "Connection: close\r\n\r\n";
            // Written without a flush; the flush of the body or of the empty buffer below sends
            // it.
            ctx.write(Unpooled.copiedBuffer(headers, StandardCharsets.ISO_8859_1));

            ChannelFuture done;
            if (pack != null && body) {
                try {
                    // Added at the head, since ctx.write only passes handlers nearer the head, so
                    // the file is sent in chunks as the socket drains.
                    ctx.pipeline().addFirst(CHUNKED, new ChunkedWriteHandler());
                    done = ctx.writeAndFlush(new ChunkedNioFile(pack.file().toFile()));
                } catch (final IOException e) {
                    ctx.close();
                    return;
                }
                // A download still running after the response limit is closed.
                final ScheduledFuture<?> cutoff = ctx.executor().schedule(() -> ctx.close(),
                        RESPONSE_MILLIS, TimeUnit.MILLISECONDS);
                done.addListener(f -> cutoff.cancel(false));
            } else {
                // Flushes the headers alone for error responses and HEAD.
                done = ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
            }
            // The connection closes once the last write completes, whether or not it succeeded, so
            // each connection carries one request.
            done.addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void channelInactive(final ChannelHandlerContext ctx) {
            // Releases anything still buffered, stops the header timer and returns the download
            // slot if this connection held one.
            if (this.seen != null) {
                this.seen.release();
                this.seen = null;
            }
            if (this.deadline != null) this.deadline.cancel(false);
            if (this.counted) {
                this.counted = false;
                SamePortServer.this.active.decrementAndGet();
            }
            if (!this.http) ctx.fireChannelInactive();
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            // On a download connection any error just closes it; otherwise the error goes on to
            // the game's handlers.
            if (this.http) ctx.close();
            else ctx.fireExceptionCaught(cause);
        }
    }
}
