package ai.resourcepack.engine.core.serve;

import ai.resourcepack.engine.api.BuiltPack;
import ai.resourcepack.engine.core.pack.PackBuilder;
import ai.resourcepack.engine.libs.common.host.JoinOrder;
import ai.resourcepack.engine.libs.common.host.PackUploader;
import ai.resourcepack.engine.libs.common.scheduler.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;

/**
 * Sends players the built packs: before join where the server can ({@code send.before-join}),
 * else on join after {@code send.delay} ticks, and again after a rebuild ({@code send.on-reload}).
 * Each link comes from the {@link PackHost} that {@code host.mode} chose; a player whose game
 * could not download a pack from the pack host is sent this server's own copy when
 * {@code host.fallback-on-download-failure} is on. Behind RPE Proxy ({@code proxy.enabled}) the
 * proxy is handed the packs for the players whose connection runs through it.
 */
public final class PackDelivery implements Listener, PaperPreJoin.Source {

    /** One pack to send before join, with the link the player downloads it from. */
    public record PreJoin(BuiltPack pack, String url) {}

    /** How long a join waits for another plug-in's pack, in ticks, once {@link JoinOrder} says to wait. */
    private static final long WAIT_TICKS = 40L;

    private final Plugin plugin;
    private final HeldElsewhere elsewhere;
    private final PackHost host;
    private final PackLoads loads = new PackLoads();
    private final DownloadFallback fallback = new DownloadFallback();
    private final JoinOrder order;
    /** The link to RPE Proxy; null unless proxy.enabled. */
    private final ProxyBridge proxy;
    private final boolean fallBack;
    private final boolean onJoin;
    private final boolean onReload;
    private final long delay;

    /** The packs every player gets, in order. */
    private volatile List<BuiltPack> stack = List.of();
    /** What each player was last sent, in order. */
    private final Map<UUID, List<BuiltPack>> sent = new ConcurrentHashMap<>();
    /** The joins waiting for another plug-in's pack. */
    private final Map<UUID, Tasks.Handle> waiting = new ConcurrentHashMap<>();

    /**
     * Reads host:, send: and proxy: from the plugin's config, starts serving and listens to players;
     * {@code sourceOf} gives the sha1 of the pack a served zip was built from, for the proxy.
     */
    public PackDelivery(Plugin plugin, HeldElsewhere elsewhere, Function<String, String> sourceOf) {
        this.plugin = plugin;
        this.elsewhere = elsewhere;
        FileConfiguration config = plugin.getConfig();
        String named = config.getString("host.mode");
        Optional<PackHost.Mode> parsed = PackHost.Mode.parse(named);
        if (parsed.isEmpty()) {
            plugin.getLogger().warning("host.mode \"" + named + "\" is not one of upload, same-port, own-port or none,"
                    + " so the packs are not served.");
        }
        PackHost.Mode mode = parsed.orElse(PackHost.Mode.NONE);
        this.fallBack = mode == PackHost.Mode.UPLOAD && config.getBoolean("host.fallback-on-download-failure");
        String address = config.getString("host.public-address");
        PackUploader uploader = mode == PackHost.Mode.UPLOAD ? new PackUploader(config.getString("host.pack-host")) : null;
        // An upload that ends after the plugin stopped hands nothing back.
        this.host = PackHost.create(mode, address, uploader, work -> {
            if (plugin.isEnabled()) Tasks.global(plugin, work);
        }, plugin.getLogger());
        boolean behindProxy = config.getBoolean("proxy.enabled");
        this.host.gamePortReachable(!behindProxy);
        LoginAddresses addresses = new LoginAddresses(plugin.getServer()::getPlayer, plugin.getServer().getPort());
        this.host.playerAddresses(addresses);
        plugin.getServer().getPluginManager().registerEvents(addresses, plugin);
        if (mode == PackHost.Mode.OWN_PORT || this.fallBack) {
            int port = config.getInt("host.port");
            try {
                int bound = this.host.start(port);
                plugin.getLogger().info("Serving the packs on port " + bound + ", linked as " + address + ".");
                PackHost.addressProblems(address, bound).forEach(plugin.getLogger()::warning);
            } catch (IOException e) {
                plugin.getLogger().severe("Could not serve the packs on port " + port + " (host.port): " + e.getMessage()
                        + ". Another program may be using it; set a free one.");
            }
        } else if (mode == PackHost.Mode.SAME_PORT) {
            this.host.startSamePort();
        }
        this.proxy = behindProxy ? new ProxyBridge(plugin, this.loads, plugin.getLogger()) : null;
        if (this.proxy != null) {
            this.proxy.identity(sourceOf);
            this.proxy.register();
        }
        this.order = new JoinOrder(plugin.getDataFolder().toPath().resolve("wait-for-other-pack.txt"));
        this.onJoin = config.getBoolean("send.on-join");
        this.onReload = config.getBoolean("send.on-reload");
        this.delay = Math.max(0L, config.getLong("send.delay"));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (config.getBoolean("send.before-join") && !PaperPreJoin.register(plugin, this)) {
            plugin.getLogger().info("send.before-join needs Paper 1.21.7 or newer, so the packs are sent on join.");
        }
    }

    /**
     * Takes the packs a build gave: they are served from now on, and sent to everybody online
     * whose packs changed when send.on-reload is on.
     */
    public void update(List<BuiltPack> built) {
        BuiltPack main = null;
        for (BuiltPack pack : built) {
            if (pack.bundle().equals(PackBuilder.MAIN)) main = pack;
        }
        // This server builds the main bundle only; there are no rigs and nothing pushed.
        List<BuiltPack> next = ServerStack.of(main, null, null, null);
        for (BuiltPack old : this.stack) {
            if (next.stream().noneMatch(pack -> pack.bundle().equals(old.bundle()))) this.host.unregister(old.bundle());
        }
        next.forEach(this.host::register);
        this.stack = next;
        if (!this.onReload) return;
        for (Player player : this.plugin.getServer().getOnlinePlayers()) {
            // A player who turned a pack down is not asked again until they rejoin.
            if (!this.loads.declinedAny(player.getUniqueId())) Tasks.now(this.plugin, player, () -> refresh(player));
        }
    }

    /** The packs a player holds elsewhere changed: their game gets what it now gets from here. */
    public void marksChanged(UUID player) {
        Player online = this.plugin.getServer().getPlayer(player);
        if (online != null) Tasks.now(this.plugin, online, () -> refresh(online));
    }

    /** Whether the player turned a pack down since joining, so their game draws none of its glyphs. */
    public boolean declined(UUID player) {
        return this.loads.declinedAny(player);
    }

    /** Stops serving. */
    public void stop() {
        this.waiting.values().forEach(Tasks.Handle::cancel);
        this.waiting.clear();
        this.host.stop();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!this.onJoin) return;
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (this.order.waits()) {
            // Another plug-in sends a pack on join: ours goes after it, or after the wait.
            this.waiting.put(id, Tasks.onLater(this.plugin, player, () -> {
                if (this.waiting.remove(id) == null) return;
                this.order.waited(false);
                send(player);
            }, Math.max(this.delay, WAIT_TICKS)));
        } else if (this.delay > 0) {
            Tasks.onLater(this.plugin, player, () -> send(player), this.delay);
        } else {
            send(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Tasks.Handle wait = this.waiting.remove(id);
        if (wait != null) wait.cancel();
        this.sent.remove(id);
        this.loads.forget(id);
        this.fallback.forget(id);
        this.elsewhere.forget(id);
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        UUID pack = event.getID();
        String status = event.getStatus().name();
        List<BuiltPack> mine = this.sent.getOrDefault(id, List.of());
        List<UUID> ids = mine.stream().map(BuiltPack::uuid).toList();
        if (!ids.contains(pack)) {
            if (status.equals("ACCEPTED")) otherPack(player);
            return;
        }
        if (status.equals("SUCCESSFULLY_LOADED")) {
            this.loads.confirmed(id, pack);
        } else if (status.equals("DECLINED")) {
            this.loads.declined(id, pack);
        }
        if (this.fallBack && this.fallback.failedOnPackHost(id, pack, status)) {
            this.fallback.serveLocally(id);
            this.plugin.getLogger().info(player.getName() + "'s game could not download a pack from the pack host,"
                    + " so they are sent this server's own copy (host.fallback-on-download-failure).");
            push(player, mine, DownloadFallback.resendFrom(ids, pack));
        }
    }

    /** Another plug-in's pack reached the player: ours waits for it from now on, or goes now if it was waiting. */
    private void otherPack(Player player) {
        Tasks.Handle wait = this.waiting.remove(player.getUniqueId());
        if (wait != null) {
            wait.cancel();
            this.order.waited(true);
            send(player);
        } else if (this.sent.containsKey(player.getUniqueId()) && this.order.sawLate()) {
            this.plugin.getLogger().info("Another plugin sends players a resource pack on join after this one, so from"
                    + " now on this one waits for it and goes after, for one loading screen.");
        }
    }

    @Override
    public List<PreJoin> plan(UUID player) {
        // Whether a connection runs through RPE Proxy shows only once the player is in.
        if (this.proxy != null) return List.of();
        List<PreJoin> plan = new ArrayList<>();
        for (BuiltPack pack : this.elsewhere.without(player, this.stack)) {
            link(pack, player).ifPresent(url -> plan.add(new PreJoin(pack, url)));
        }
        return plan;
    }

    @Override
    public void done(UUID player, List<PreJoin> packs, Map<UUID, String> verdicts) {
        verdicts.forEach((pack, status) -> {
            if (status.equals("SUCCESSFULLY_LOADED")) {
                this.loads.confirmed(player, pack);
            } else if (status.equals("DECLINED")) {
                this.loads.declined(player, pack);
            }
        });
    }

    /** The prompt: of config.yml, read again on each load: its text as legacy text, null for none. */
    @Override
    public String prompt() {
        String text = PromptText.toLegacy(this.plugin.getConfig().getString("prompt.text"));
        return text.isEmpty() ? null : text;
    }

    @Override
    public boolean force() {
        return this.plugin.getConfig().getBoolean("prompt.required");
    }

    /** Sends a player who just joined the stack, from the first pack their game has not loaded before join. */
    private void send(Player player) {
        if (!player.isOnline()) return;
        UUID id = player.getUniqueId();
        List<BuiltPack> now = this.elsewhere.without(id, this.stack);
        if (this.proxy != null && this.proxy.carries(player)) {
            this.sent.put(id, now);
            this.proxy.sendStack(player, now, pack -> link(pack, id).orElse(""), prompt(), force());
            return;
        }
        int from = 0;
        while (from < now.size() && this.loads.loaded(id, now.get(from).uuid())) from++;
        push(player, now, from);
    }

    /** Brings a player's game up to the current stack: what changed is sent again, from the first change on. */
    private void refresh(Player player) {
        UUID id = player.getUniqueId();
        List<BuiltPack> had = this.sent.get(id);
        // Nothing sent yet: the join's own send brings the current stack.
        if (had == null || !player.isOnline()) return;
        List<BuiltPack> now = this.elsewhere.without(id, this.stack);
        if (this.proxy != null && this.proxy.carries(player)) {
            this.sent.put(id, now);
            this.proxy.sendStack(player, now, pack -> link(pack, id).orElse(""), prompt(), force());
            return;
        }
        // A bundle no longer built is taken off; one now held elsewhere is left to what holds it.
        for (BuiltPack old : had) {
            if (this.stack.stream().noneMatch(pack -> pack.uuid().equals(old.uuid()))) player.removeResourcePack(old.uuid());
        }
        int from = 0;
        while (from < now.size() && from < had.size() && now.get(from).equals(had.get(from))) from++;
        push(player, now, from);
    }

    /** Sends the packs of {@code packs} from index {@code from} on, each after the one before it. */
    private void push(Player player, List<BuiltPack> packs, int from) {
        UUID id = player.getUniqueId();
        this.sent.put(id, packs);
        // Nothing serves the packs, so there is no link to send.
        if (!this.host.running()) return;
        for (int i = from; i < packs.size(); i++) {
            BuiltPack pack = packs.get(i);
            if (this.host.pending(pack.bundle())) {
                // Still uploading: the rest goes once the upload settles, unless the player was sent another stack since.
                int at = i;
                this.host.whenSettled(pack.bundle(), () -> {
                    if (this.sent.get(id) == packs && player.isOnline()) push(player, packs, at);
                });
                return;
            }
            Optional<String> url = link(pack, id);
            if (url.isEmpty()) continue;
            this.loads.unloaded(id, pack.uuid());
            this.fallback.sent(id, pack.uuid(), this.host.onPackHost(url.get()));
            player.addResourcePack(pack.uuid(), url.get(), HexFormat.of().parseHex(pack.sha1()), prompt(), force());
        }
    }

    /** The link to send the player: this server's own copy once they fell back to it, else the host's. */
    private Optional<String> link(BuiltPack pack, UUID player) {
        Optional<String> local = this.fallback.local(player) ? this.host.localUrl(pack) : Optional.empty();
        return local.isPresent() ? local : this.host.url(pack.bundle(), player);
    }
}
