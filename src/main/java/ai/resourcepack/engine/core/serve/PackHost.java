package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.libs.common.host.PackUploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Logger;

public final class PackHost {

    /**
     * How a built pack gets to a player's game.
     */
    public enum Mode {

        /**
         * Upload the pack to a pack host and send players a link there.
         */
        UPLOAD("upload"),

        /**
         * Serve packs on the game port itself, linking each player to the address they
         * connected with. Does not work behind a proxy.
         */
        SAME_PORT("same-port"),

        /**
         * Serve packs from a port of this host's own.
         */
        OWN_PORT("own-port"),

        /**
         * Serve nothing.
         */
        NONE("none");

        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public String key() {
            return this.key;
        }

        public static Optional<Mode> parse(String value) {
            if (value == null) {
                return Optional.empty();
            }
            // Trims, lower-cases and turns underscores into dashes, so " Own_Port " parses as
            // own-port.
            String wanted = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Mode mode : values()) {
                if (mode.key.equals(wanted)) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }

    }

    /**
     * Connection limits of the own-port server.
     *
     * @param queueMillis     the longest an accepted connection waits for a worker
     * @param stallMillis     how long a download may go without a chunk getting through
     * @param responseMillis  how long a single response can run in total, whatever bytes are moving
     * @param exemptPrivate   whether loopback and private addresses are never counted per address
     */

    record Limits(int workers, int queue, int perAddress, long queueMillis, long headerMillis,
                  long stallMillis, long responseMillis, boolean exemptPrivate) {

        /**
         * Defaults: 32 workers, 1024 queued connections, 6 per address, 5 min queue wait, 10 s for
         * the request head, 30 s stall, 30 min per response, private addresses exempt.
         */
        static final Limits DEFAULT = new Limits(32, 1024, 6,
                TimeUnit.MINUTES.toMillis(5), TimeUnit.SECONDS.toMillis(10),
                TimeUnit.SECONDS.toMillis(30), TimeUnit.MINUTES.toMillis(30), true);

    }

    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final int MAX_DRAINED_BODY = 64 * 1024;
    private static final int CHUNK = 64 * 1024;

    private final Mode mode;
    private final Limits limits;
    private final PackUploader uploader;
    private final Executor main;
    private final Logger logger;

    private final Map<String, BuiltPack> byPath = new ConcurrentHashMap<>();
    private final Map<java.net.InetAddress, AtomicInteger> perAddress = new ConcurrentHashMap<>();
    private final Set<Connection> open = ConcurrentHashMap.newKeySet();

    private final String publicAddress;

    /** The uploads in flight or finished, by bundle. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** Warnings already logged, so each is logged only once. */
    private final java.util.Set<String> said = ConcurrentHashMap.newKeySet();

    private ServerSocket listener;
    private ThreadPoolExecutor workers;
    private ScheduledExecutorService watchdog;
    private ExecutorService uploadThread;
    private SamePortServer samePort;

    /**
     * Until addresses are supplied, every lookup gives null, so no game-port link can be made.
     */
    private volatile Function<UUID, String> playerAddress = id -> null;
    private volatile boolean gamePortReachable = true;

    public PackHost(String publicAddress) {
        this(publicAddress, Limits.DEFAULT);
    }

    PackHost(String publicAddress, Limits limits) {
        // Own-port mode, no uploader or logger, and main-thread work runs inline on the caller.
        this(Mode.OWN_PORT, publicAddress, limits, null, Runnable::run, null);
    }

    PackHost(Mode mode, String publicAddress, Limits limits, PackUploader uploader, Executor main, Logger logger) {
        this.mode = mode;
        // With no public address, links are just the path.
        this.publicAddress = trimSlash(publicAddress == null ? "" : publicAddress);
        this.limits = limits;
        this.uploader = uploader;
        this.main = main;
        this.logger = logger;
        if (mode == Mode.UPLOAD) {
            // Only upload mode has an upload thread; in other modes it stays null and upload() is
            // never reached.
            this.uploadThread = Executors.newSingleThreadExecutor(r -> daemon(r, "RPEngine pack upload"));
        }
    }

    /**
     * The host for this {@code mode}, its uploader and main-thread executor given.
     */
    public static PackHost create(Mode mode, String publicAddress, PackUploader uploader,
                                  java.util.concurrent.Executor main, java.util.logging.Logger logger) {
        return new PackHost(mode, publicAddress, Limits.DEFAULT, uploader, main, logger);
    }

    public Mode mode() {
        return this.mode;
    }

    public String publicAddress() {
        return this.publicAddress;
    }

    /**
     * The address each connected player used to reach this server, for links to the game port.
     * An unknown address is null or empty.
     */
    public void playerAddresses(Function<UUID, String> addresses) {
        this.playerAddress = addresses == null ? id -> null : addresses;
    }

    /**
     * Whether players can reach the game port directly; false behind a proxy
     * (Velocity / BungeeCord), so the game port is never used as a fallback.
     */
    public void gamePortReachable(boolean reachable) {
        this.gamePortReachable = reachable;
    }

    /**
     * Starts serving packs on the port the game listens on.
     */
    public synchronized boolean startSamePort() {
        if (this.samePort == null) {
            this.samePort = new SamePortServer(this.byPath::get,
                    this.logger == null ? java.util.logging.Logger.getAnonymousLogger() : this.logger);
        }
        return this.samePort.start();
    }

    /**
     * Binds the listener. Zero asks the OS for a free port, returned here.
     */
    public synchronized int start(int port) throws IOException {
        // Starting twice returns the port already bound instead of binding another.
        if (this.listener != null) {
            return this.listener.getLocalPort();
        }
        ServerSocket socket = new ServerSocket();
        try {
            // Lets start bind the same port again soon after a stop, while old connections linger
            // in TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port), 128);
        } catch (IOException e) {
            // Closes the unbound socket so a failed bind leaves no open descriptor.
            socket.close();
            throw e;
        }
        this.listener = socket;

        AtomicInteger names = new AtomicInteger();
        // A fixed pool of workers with a bounded queue; AbortPolicy makes a full queue throw
        // RejectedExecutionException, which admit answers with a 503.
        this.workers = new ThreadPoolExecutor(this.limits.workers(), this.limits.workers(),
                30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(this.limits.queue()),
                r -> daemon(r, "RPEngine pack host " + names.incrementAndGet()),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle workers die after 30 seconds, so a quiet host holds no threads.
        this.workers.allowCoreThreadTimeOut(true);
        this.watchdog = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "RPEngine pack host watchdog"));
        // A quarter of the header time, clamped to 10 ms to 1 s; with the default 10 s header
        // limit that gives 2500 ms, so the tick is 1000 ms.
        long tick = Math.max(10, Math.min(1000, this.limits.headerMillis() / 4));
        this.watchdog.scheduleWithFixedDelay(this::enforceDeadlines, tick, tick, TimeUnit.MILLISECONDS);

        // The accept loop keeps the pool it was started with, since stop() sets the field to null.
        ThreadPoolExecutor pool = this.workers;
        daemon(() -> acceptLoop(socket, pool), "RPEngine pack host listener").start();
        return socket.getLocalPort();
    }

    /**
     * Shuts down every worker and listener and closes connections still open.
     */
    public synchronized void stop() {
        if (this.samePort != null) {
            this.samePort.stop();
        }
        if (this.uploadThread != null) {
            // Interrupts an upload in flight; such an upload counts as failed without falling
            // back.
            this.uploadThread.shutdownNow();
        }
        this.uploads.clear();
        if (this.listener != null) {
            closeQuietly(this.listener);
            this.listener = null;
        }
        if (this.workers != null) {
            this.workers.shutdownNow();
            this.workers = null;
        }
        if (this.watchdog != null) {
            this.watchdog.shutdownNow();
            this.watchdog = null;
        }
        for (Connection connection : this.open) {
            connection.close();
        }
        this.open.clear();
        this.perAddress.clear();
        this.byPath.clear();
    }

    public synchronized boolean running() {
        return switch (this.mode) {
            case UPLOAD -> this.uploadThread != null && !this.uploadThread.isShutdown();
            case SAME_PORT -> this.samePort != null && this.samePort.running();
            case OWN_PORT -> this.listener != null;
            case NONE -> false;
        };
    }

    /**
     * Registers a pack and returns its address on this host.
     *
     * <p>Registering a different pack under the same bundle name replaces the old one.
     */
    public String register(BuiltPack pack) {
        if (pack == null) {
            return "";
        }
        // The path holds the SHA-1, so a new build of a bundle gets a new key; removing by bundle
        // first keeps one path per bundle and lets url() stop at the first match.
        this.byPath.entrySet().removeIf(e -> e.getValue().bundle().equals(pack.bundle()));
        String path = pathFor(pack);
        this.byPath.put(path, pack);
        if (this.mode == Mode.UPLOAD) {
            upload(pack);
        }
        return this.publicAddress + path;
    }

    /**
     * Forgets a bundle's pack and its upload.
     */
    public void unregister(String bundle) {
        this.byPath.entrySet().removeIf(e -> e.getValue().bundle().equals(bundle));
        this.uploads.remove(bundle);
    }

    public Optional<String> url(String bundle) {
        return url(bundle, null);
    }

    /**
     * The address to send {@code player} the pack's download link at, empty if the host cannot
     * serve it yet or at all. The player is needed for a game-port link; other modes ignore it.
     */
    public Optional<String> url(String bundle, java.util.UUID player) {
        String path = null;
        for (Map.Entry<String, BuiltPack> entry : this.byPath.entrySet()) {
            if (entry.getValue().bundle().equals(bundle)) {
                path = entry.getKey();
                break;
            }
        }
        if (path == null) {
            return Optional.empty();
        }
        return switch (this.mode) {
            case UPLOAD -> {
                Upload upload = this.uploads.get(bundle);
                if (upload == null) {
                    yield Optional.empty();
                }
                if (upload.done) {
                    yield Optional.of(upload.url);
                }
                // A failed upload falls back to the own-port listener first, then to the game port
                // if that server runs.
                if (upload.failed && listening()) {
                    yield Optional.of(this.publicAddress + path);
                }
                // The upload failed and the game port serves as the fallback.
                if (upload.failed && this.samePort != null && this.samePort.running()) {
                    yield gamePortLink(path, player);
                }
                // Still uploading, or nowhere to serve it from.
                yield Optional.empty();
            }
            case SAME_PORT -> gamePortLink(path, player);
            case OWN_PORT -> Optional.of(this.publicAddress + path);
            case NONE -> Optional.empty();
        };
    }

    /**
     * This host's own address for a registered pack, in upload mode while the own-port
     * listener runs; empty otherwise.
     */
    public synchronized Optional<String> localUrl(BuiltPack pack) {
        if (pack == null || this.mode != Mode.UPLOAD || this.listener == null) {
            return Optional.empty();
        }
        String path = pathFor(pack);
        if (!this.byPath.containsKey(path)) {
            return Optional.empty();
        }
        return Optional.of(this.publicAddress + path);
    }

    /**
     * Synchronized because the listener field is written under the lock by start and stop.
     */
    private synchronized boolean listening() {
        return this.listener != null;
    }

    private Optional<String> gamePortLink(String path, java.util.UUID player) {
        // Without a player there is no address to look up, and no warning is logged.
        String address = player == null ? null : this.playerAddress.apply(player);
        if (address == null || address.isEmpty()) {
            // No known address for this player, so no link to give.
            if (player != null) {
                sayOnce("Could not tell which address a player used to reach this server, so they "
                        + "cannot be sent a link to its game port. Set host.mode to upload or "
                        + "own-port in config.yml.");
            }
            return Optional.empty();
        }
        return Optional.of("http://" + address + path);
    }

    /**
     * True while a bundle's upload is still in flight.
     */
    public boolean pending(String bundle) {
        Upload upload = this.mode == Mode.UPLOAD ? this.uploads.get(bundle) : null;
        return upload != null && upload.pending();
    }

    /**
     * Runs {@code then} on the main executor once the bundle's upload has settled, done or
     * failed, or right now on the caller's own thread if there is none to wait for
     * (another mode, unknown bundle, already settled).
     */
    public void whenSettled(String bundle, Runnable then) {
        Upload upload = this.mode == Mode.UPLOAD ? this.uploads.get(bundle) : null;
        // await reports false once settled, so the callback runs at once on this thread.
        if (upload == null || !upload.await(then)) {
            then.run();
        }
    }

    /**
     * True when {@code url} lives where this host uploads to.
     */
    public boolean onPackHost(String url) {
        // The trailing slash makes the match a whole path segment, so a base ending in /a does not
        // match a link under /ab.
        return this.uploader != null && url != null && url.startsWith(this.uploader.base() + "/");
    }

    private void upload(BuiltPack pack) {
        Upload previous = this.uploads.get(pack.bundle());
        // A new Upload is made only when the SHA-1 changed or the last try failed; a repeat
        // register of the same pack keeps the one already in flight or done.
        if (previous != null && previous.pack.sha1().equals(pack.sha1()) && !previous.failed) {
            return; // the same pack is already uploading or uploaded
        }
        Upload upload = new Upload(pack);
        this.uploads.put(pack.bundle(), upload);
        try {
            this.uploadThread.execute(() -> {
                try {
                    upload.url = this.uploader.ensure(pack.sha1(), pack.file(), pack.bundle());
                    upload.done = true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    upload.failed = true;
                } catch (IOException | RuntimeException e) {
                    upload.failed = true;
                    // Falling back may start the game-port server and log, so it is done on the
                    // main executor rather than the upload thread.
                    this.main.execute(() -> fallBack(pack, e));
                } finally {
                    // Runs on every exit, including interruption, so callbacks queued with
                    // whenSettled are always handed to the main executor exactly once.
                    java.util.List<Runnable> waiting = upload.settle();
                    if (!waiting.isEmpty()) {
                        this.main.execute(() -> waiting.forEach(Runnable::run));
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            upload.failed = true;
        }
    }

    private void fallBack(BuiltPack pack, Exception why) {
        // stop() shuts the upload thread down, and failures caused by that shutdown are not worth
        // a fallback or a warning.
        if (this.uploadThread == null || this.uploadThread.isShutdown()) {
            return; // shutting down, not a failure
        }
        // Some exceptions carry no message; their toString at least names the type.
        String reason = why.getMessage() == null ? why.toString() : why.getMessage();
        if (listening()) {
            // The own-port listener already serves the registered pack.
            sayOnce("Could not upload " + pack.bundle() + " to the pack host (" + reason
                    + "), so this server is serving it from " + this.publicAddress
                    + " instead (host.fallback-on-download-failure).");
        } else if (!this.gamePortReachable) {
            sayOnce("Could not upload " + pack.bundle() + " to the pack host (" + reason
                    + "), and this server is behind a proxy, so it cannot be served on the game "
                    + "port instead. Players will not be sent it until an upload works; to serve "
                    + "it yourself, set host.mode to own-port in config.yml.");
        } else if (startSamePort()) {
            sayOnce("Could not upload " + pack.bundle() + " to the pack host (" + reason
                    + "), so this server is serving it on its game port instead."
                    + " Players cannot download it from there if this server is behind a proxy "
                    + "(Velocity, BungeeCord): then set host.mode to own-port in config.yml.");
        } else {
            sayOnce("Could not upload " + pack.bundle() + " to the pack host (" + reason
                    + "), and could not serve it on the game port either, so players will not be "
                    + "sent it. Set host.mode to own-port in config.yml, with a port and an address "
                    + "players can reach.");
        }
    }

    private void sayOnce(String message) {
        // Deduplicated by full message text, so the same failure with a different reason is logged
        // again.
        if (this.logger != null && this.said.add(message)) {
            this.logger.warning(message);
        }
    }

    /**
     * Retries every failed upload and has every finished one ensured again.
     */
    public void refresh() {
        // After stop(), or outside upload mode, there is nothing to retry.
        if (this.mode != Mode.UPLOAD || this.uploadThread == null || this.uploadThread.isShutdown()) {
            return;
        }
        for (Upload upload : this.uploads.values()) {
            if (upload.failed) {
                // Replaces the failed entry with a fresh upload of the same pack.
                upload(upload.pack);
            } else if (upload.done) {
                try {
                    // make sure the uploaded pack is still on the pack host
                    this.uploadThread.execute(() -> {
                        try {
                            this.uploader.ensure(upload.pack.sha1(), upload.pack.file(), upload.pack.bundle());
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        } catch (IOException | RuntimeException ignored) {
                        }
                    });
                } catch (java.util.concurrent.RejectedExecutionException e) {
                    // Rejection means the upload thread has been shut down, so nothing else can be
                    // queued either.
                    return;
                }
            }
        }
    }

    public int size() {
        return this.byPath.size();
    }

    static String pathFor(BuiltPack pack) {
        // For bundle "base" this gives /packs/base/<sha1>.zip.
        return "/packs/" + pack.bundle() + "/" + pack.sha1() + ".zip";
    }

    /**
     * Everything wrong with a public address URL.
     *
     * <p>A loopback address is flagged: to a player it means their own computer.
     * So is an address pointing at a port the pack host does not listen on.
     *
     * @return every problem in plain language, empty when none was found
     */
    public static java.util.List<String> addressProblems(String address, int port) {
        java.util.List<String> problems = new java.util.ArrayList<>();

        java.net.URI uri;
        try {
            // A null address parses as an empty URI with no host, so it is reported as not an http
            // URL.
            uri = new java.net.URI(address == null ? "" : address.trim());
        } catch (java.net.URISyntaxException e) {
            problems.add("host.public-address \"" + address + "\" is not a URL. It should look "
                    + "like http://play.example.com:" + port + ".");
            return problems;
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (uri.getHost() == null || !(scheme.equals("http") || scheme.equals("https"))) {
            problems.add("host.public-address \"" + address + "\" is not an http:// URL with a host "
                    + "in it. It should look like http://play.example.com:" + port + ".");
            return problems;
        }
        String host = uri.getHost();

        // getHost returns IPv6 literals in brackets, hence the [::1] form.
        if (host.equalsIgnoreCase("localhost") || host.startsWith("127.")
                || host.equals("[::1]") || host.equals("::1") || host.equals("0.0.0.0")) {
            problems.add("host.public-address is " + address + ", which to a player means THEIR OWN "
                    + "computer, so only somebody playing on this machine can download packs. Set it "
                    + "to this server's public IP or domain, e.g. http://play.example.com:" + port + ".");
        }

        // A URL with no port means 443 for https and 80 for http; a port of zero or below skips
        // the check.
        int said = uri.getPort() >= 0 ? uri.getPort() : (scheme.equals("https") ? 443 : 80);
        if (port > 0 && said != port) {
            problems.add("host.public-address points at port " + said + " but the pack host listens "
                    + "on " + port + " (host.port). Unless a proxy or port forward maps one to the "
                    + "other, players cannot download packs.");
        }

        return problems;
    }

    private static final class Connection {
        final Socket socket;
        final java.net.InetAddress address;
        final boolean counted;

        /** Closed once this passes; moved on as the connection makes progress. */
        volatile long deadline;
        /** Closed once this passes however the response is going. {@code MAX_VALUE} until a response begins. */
        volatile long hardDeadline = Long.MAX_VALUE;

        Connection(Socket socket, java.net.InetAddress address, boolean counted, long deadline) {
            this.socket = socket;
            this.address = address;
            this.counted = counted;
            this.deadline = deadline;
        }

        void close() {
            PackHost.closeQuietly(this.socket);
        }
    }

    private static final class Upload {
        final BuiltPack pack;
        // Set by the upload thread; read on other threads.
        volatile String url;
        volatile boolean done;
        volatile boolean failed;
        /** Run once the upload settles. */
        private final java.util.List<Runnable> waiting = new java.util.ArrayList<>();

        Upload(BuiltPack pack) {
            this.pack = pack;
        }

        boolean pending() {
            return !this.done && !this.failed;
        }

        /** Queues {@code then} for settling. Reports false when already settled, meaning run it now. */
        synchronized boolean await(Runnable then) {
            if (!pending()) {
                return false;
            }
            this.waiting.add(then);
            return true;
        }

        synchronized java.util.List<Runnable> settle() {
            // Copies and clears under the lock, so the callbacks run outside it, and an await
            // after this point sees a settled upload and runs its callback on its own thread.
            java.util.List<Runnable> all = new java.util.ArrayList<>(this.waiting);
            this.waiting.clear();
            return all;
        }
    }

    private void acceptLoop(ServerSocket socket, ThreadPoolExecutor pool) {
        while (!socket.isClosed()) {
            Socket accepted;
            try {
                accepted = socket.accept();
            } catch (IOException e) {
                // An accept that fails because stop() closed the socket ends the loop; any other
                // failure is retried.
                if (socket.isClosed()) {
                    return; // stop() closed the socket underneath us
                }
                continue; // a failed accept does not stop the loop
            }
            admit(accepted, pool);
        }
    }

    private void admit(Socket socket, ThreadPoolExecutor pool) {
        java.net.InetAddress address = socket.getInetAddress();
        // With the exemption on, loopback and private addresses bypass the per-address limit and
        // are never counted.
        boolean counted = !this.limits.exemptPrivate() || !isPrivate(address);
        if (counted && !claim(address)) {
            refuse(socket, 503);
            return;
        }

        // Until a worker picks it up, the deadline is the queue wait, 5 minutes by default; the
        // watchdog closes the socket when it passes, and serve then returns at once.
        Connection connection = new Connection(socket, address, counted, now() + this.limits.queueMillis());
        this.open.add(connection);
        try {
            pool.execute(() -> serve(connection));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            refuse(socket, 503);
            // Gives back the slot claimed above and drops the connection from the open set.
            finish(connection);
        }
    }

    private boolean claim(java.net.InetAddress address) {
        int[] claimed = new int[1];
        this.perAddress.compute(address, (a, count) -> {
            AtomicInteger held = count == null ? new AtomicInteger() : count;
            claimed[0] = held.incrementAndGet();
            return held;
        });
        // The count goes up before it is checked and straight back down on overshoot, so with the
        // default of 6 a seventh concurrent connection from one address is refused and the count
        // stays at 6.
        if (claimed[0] > this.limits.perAddress()) {
            release(address);
            return false;
        }
        return true;
    }

    private void release(java.net.InetAddress address) {
        // Drops the entry once the count reaches zero, so the map only holds addresses that have a
        // connection open.
        this.perAddress.computeIfPresent(address, (a, count) -> count.decrementAndGet() <= 0 ? null : count);
    }

    /**
     * Forgets a connection and closes it. Its per-address slot is given back only once,
     * however often this is called.
     */
    private void finish(Connection connection) {
        // The set removal succeeds only for the first caller, which keeps the watchdog, a rejected
        // execute and the worker's finally from releasing one slot twice.
        if (this.open.remove(connection) && connection.counted) {
            release(connection.address);
        }
        connection.close();
    }

    private void enforceDeadlines() {
        long now = now();
        for (Connection connection : this.open) {
            if (now > connection.deadline || now > connection.hardDeadline) {
                // The watchdog only closes the socket; the worker's blocked read or write then
                // fails, and its finally calls finish, which releases the address slot.
                connection.close(); // closing wakes worker's blocking read or write
            }
        }
    }

    private void serve(Connection connection) {
        Socket socket = connection.socket;
        try {
            if (socket.isClosed()) {
                return; // closed by the watchdog while waiting for a worker
            }
            // The header deadline starts only once a worker runs, so time spent queued does not
            // count against it.
            connection.deadline = now() + this.limits.headerMillis();
            // The clamp keeps the value above zero because a timeout of 0 would block forever, and
            // within int range for the cast.
            socket.setSoTimeout((int) Math.max(1, Math.min(Integer.MAX_VALUE, this.limits.headerMillis())));

            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request request = Request.read(in);
            // A client that closes before sending a full head also gets a 400.
            if (request == null) {
                writeHead(out, 400, "Bad Request", null);
                return;
            }
            drain(in, request.contentLength);
            connection.deadline = now() + this.limits.stallMillis();
            // The hard deadline is set only now, so a slow header phase is bounded by the header
            // deadline alone; from here the whole response gets 30 minutes by default, however
            // fast the bytes move.
            connection.hardDeadline = now() + this.limits.responseMillis();

            respond(connection, request, out);
            // Half-closes the output so the client sees the end of the response before finish
            // closes the socket.
            socket.shutdownOutput();
        } catch (IOException e) {
            // A client that vanishes mid-download is normal life.
        } finally {
            finish(connection);
        }
    }

    private void respond(Connection connection, Request request, OutputStream out) throws IOException {
        if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
            writeHead(out, 405, "Method Not Allowed", "Allow: GET, HEAD\r\n");
            return;
        }
        BuiltPack pack = request.path == null ? null : this.byPath.get(request.path);
        // A file that has since gone or cannot be read is a 404, not an error.
        if (pack == null || !Files.isReadable(pack.file())) {
            writeHead(out, 404, "Not Found", null);
            return;
        }

        // The size is read once and sent as Content-Length; the copy loop below never writes more
        // than this.
        long size = Files.size(pack.file());
        // The path names the pack's SHA-1, so the client may cache it forever.
        String headers = "Content-Type: application/zip\r\n"
                + "Cache-Control: public, max-age=31536000, immutable\r\n"
                + "ETag: \"" + pack.sha1() + "\"\r\n"
                + "Content-Length: " + size + "\r\n";
        out.write(("HTTP/1.1 200 OK\r\n" + headers + "Connection: close\r\n" + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if ("HEAD".equals(request.method)) {
            out.flush();
            return;
        }

        byte[] buffer = new byte[CHUNK];
        try (InputStream file = Files.newInputStream(pack.file())) {
            long left = size;
            while (left > 0) {
                // Reads at most the bytes left, so the body never runs past the Content-Length
                // already sent, even if the file grew; an early end of file stops the loop
                // instead.
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
                // Every chunk that gets written pushes the stall deadline out again, so a download
                // is closed only after 30 seconds (by default) in which no chunk at all got
                // through.
                connection.deadline = now() + this.limits.stallMillis(); // this write got through
            }
        }
        out.flush();
    }

    private static void writeHead(OutputStream out, int status, String reason, String extra) throws IOException {
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n" + (extra == null ? "" : extra)
                + "Content-Length: 0\r\n" + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void refuse(Socket socket, int status) {
        try {
            writeHead(socket.getOutputStream(), status, "Service Unavailable", "Retry-After: 5\r\n");
        } catch (IOException ignored) {
        } finally {
            closeQuietly(socket);
        }
    }

    private static void drain(InputStream in, long length) throws IOException {
        // Only a body of known length up to 64 KiB is read and thrown away; a larger one is left
        // unread, since the connection closes after one response anyway.
        if (length <= 0 || length > MAX_DRAINED_BODY) {
            return;
        }
        // A body shorter than announced throws EOFException, which serve treats like any vanished
        // client.
        in.skipNBytes(length);
    }

    private static final class Request {

        final String method;
        final String path;
        final long contentLength;

        private Request(String method, String path, long contentLength) {
            this.method = method;
            this.path = path;
            this.contentLength = contentLength;
        }

        static Request read(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int newlines = 0;
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                head.write(b);
                // The limit counts the terminators too, so a head over 16 KiB is dropped and
                // answered with a 400.
                if (head.size() > MAX_HEADER_BYTES) {
                    return null;
                }
                // A carriage return neither counts nor resets, so the head ends at either a CRLF
                // CRLF or a bare LF LF; any other byte starts the count again.
                if (b == '\n') {
                    newlines++;
                    if (newlines == 2) {
                        break;
                    }
                } else if (b != '\r') {
                    newlines = 0;
                }
            }

            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n", -1);
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
                return null;
            }

            long contentLength = 0;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // The last Content-Length header wins; one that is not a number makes the whole
                // request a 400.
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("content-length")) {
                    try {
                        contentLength = Long.parseLong(lines[i].substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
            // target is a request target, not necessarily a URI with a host; take just the path.
            String path;
            try {
                // getPath decodes percent escapes and drops any query, and an absolute-form target
                // yields just its path; a null path is answered with a 404.
                path = new java.net.URI(requestLine[1]).getPath();
            } catch (java.net.URISyntaxException e) {
                path = null;
            }
            // Upper-cased so a lowercase method still matches GET or HEAD.
            return new Request(requestLine[0].toUpperCase(Locale.ROOT), path, contentLength);
        }
    }

    private static boolean isPrivate(java.net.InetAddress address) {
        if (address == null) {
            return false;
        }
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
            return true;
        }
        byte[] bytes = address.getAddress();
        // Unique local IPv6 is fc00::/7: the top seven bits are 1111110, so masking with 0xFE must
        // give 0xFC. The JDK's site-local check does not cover this range.
        return bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC; // fc00::/7, unique local
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true); // never keeps the JVM from exiting
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static long now() {
        // nanoTime is monotonic, so clock changes do not move deadlines; all deadlines are in
        // milliseconds.
        return System.nanoTime() / 1_000_000;
    }

    private static String trimSlash(String address) {
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

}
