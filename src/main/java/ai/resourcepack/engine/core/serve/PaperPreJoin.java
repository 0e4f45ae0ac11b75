package ai.resourcepack.engine.core.serve;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * Sends resource packs <em>before</em> the join is completed — through Paper's async configure
 * event — for operators who enable {@code send.before-join}.
 *
 * <p>Reflection keeps this class free of a compile-time dependency on Paper. Where the event does
 * not exist, {@link #register} returns {@code false} and the packs are sent after join.</p>
 */
public final class PaperPreJoin implements Listener {
    /**
     * The configuring connection waits at most this long for final statuses, and then carries on
     * with whatever arrived.
     */
    private static final long TIMEOUT_SECONDS = 120L;

    /** What the embedding server contributes: what to send, and where the results go. */
    public interface Source {
        /** The send plan for this joiner; empty sends nothing before join. */
        List<PackDelivery.PreJoin> plan(UUID player);

        /**
         * The statuses have been collected (or the timeout elapsed). Called with an empty plan
         * when the packs could not be sent.
         */
        void done(UUID player, List<PackDelivery.PreJoin> sent, Map<UUID, String> verdicts);

        /** The prompt, legacy section-sign text; {@code null} for none. */
        String prompt();

        /** Whether the packs are required. */
        boolean force();
    }

    private final Source source;
    private final Logger logger;

    private final Method getConnection;
    private final Method getAudience;
    private final Method getProfile;
    private final Method profileId;
    private final Method packInfo;
    private final Method requestBuilder;
    private final Method builderPacks;
    private final Method builderRequired;
    private final Method builderReplace;
    private final Method builderPrompt;
    private final Method builderCallback;
    private final Method builderBuild;
    private final Method sendPacks;
    private final Method legacy;
    private final Object legacySerializer;
    private final Class<?> callbackType;
    private final Method intermediate;

    private PaperPreJoin(Source source, Logger logger) throws ReflectiveOperationException {
        this.source = source;
        this.logger = logger;
        // On a server without these classes this throws ClassNotFoundException, which register
        // turns into a false result.
        Class<?> event = Class.forName("io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent");
        Class<?> connection = Class.forName("io.papermc.paper.connection.PlayerConfigurationConnection");
        Class<?> profile = Class.forName("com.destroystokyo.paper.profile.PlayerProfile");
        Class<?> audience = Class.forName("net.kyori.adventure.audience.Audience");
        Class<?> info = Class.forName("net.kyori.adventure.resource.ResourcePackInfo");
        Class<?> request = Class.forName("net.kyori.adventure.resource.ResourcePackRequest");
        Class<?> requestLike = Class.forName("net.kyori.adventure.resource.ResourcePackRequestLike");
        Class<?> builder = Class.forName("net.kyori.adventure.resource.ResourcePackRequest$Builder");
        Class<?> abstractBuilder = Class.forName("net.kyori.adventure.builder.AbstractBuilder");
        Class<?> component = Class.forName("net.kyori.adventure.text.Component");
        Class<?> status = Class.forName("net.kyori.adventure.resource.ResourcePackStatus");
        Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
        this.callbackType = Class.forName("net.kyori.adventure.resource.ResourcePackCallback");

        this.getConnection = event.getMethod("getConnection");
        this.getAudience = connection.getMethod("getAudience");
        this.getProfile = connection.getMethod("getProfile");
        this.profileId = profile.getMethod("getId");
        this.packInfo = info.getMethod("resourcePackInfo", UUID.class, URI.class, String.class);
        this.requestBuilder = request.getMethod("resourcePackRequest");
        this.builderPacks = builder.getMethod("packs", Iterable.class);
        this.builderRequired = builder.getMethod("required", boolean.class);
        this.builderReplace = builder.getMethod("replace", boolean.class);
        this.builderPrompt = builder.getMethod("prompt", component);
        this.builderCallback = builder.getMethod("callback", callbackType);
        this.builderBuild = abstractBuilder.getMethod("build");
        this.sendPacks = audience.getMethod("sendResourcePacks", requestLike);
        // legacySection() is static, so it is invoked on null; the one serializer is reused for
        // every prompt.
        this.legacySerializer = serializer.getMethod("legacySection").invoke(null);
        this.legacy = serializer.getMethod("deserialize", String.class);
        // intermediate() separates non-final statuses from final ones in the callback.
        this.intermediate = status.getMethod("intermediate");
    }

    /**
     * Registers the event — or not, on a server that lacks it; the packs are then sent after join.
     *
     * @param plugin the embedding plugin, whose loader the listener is registered under
     * @param source the pack host
     * @return whether pre-join sending is available on this server
     */
    public static boolean register(Plugin plugin, Source source) {
        Class<?> event;
        PaperPreJoin hook;
        try {
            // probing the class by name rather than by referencing it: the hook must load on
            // servers without the event
            event = Class.forName("io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent");
            // Every method is resolved up front, so one missing method means nothing gets
            // registered and packs go out after join.
            hook = new PaperPreJoin(source, plugin.getLogger());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return false;
        }
        // registerEvent needs an Event subclass; anything else is treated like a server without
        // the event.
        if (!Event.class.isAssignableFrom(event)) return false;
        // the event class is only known at runtime, so it is registered with an explicit executor
        plugin.getServer().getPluginManager().registerEvent(event.asSubclass(Event.class), hook, EventPriority.NORMAL,
            (listener, fired) -> { if (event.isInstance(fired)) hook.configure(fired); }, plugin);
        return true;
    }

    private void configure(Object event) {
        UUID player;
        Object audience;
        try {
            Object connection = this.getConnection.invoke(event);
            player = (UUID) this.profileId.invoke(this.getProfile.invoke(connection));
            audience = this.getAudience.invoke(connection);
        } catch (ReflectiveOperationException | RuntimeException e) {
            this.logger.log(Level.FINE, "Could not read a configuring connection", e);
            return;
        }
        // A connection without a profile id is left alone, and done is not called.
        if (player == null) return;
        List<PackDelivery.PreJoin> plan = this.source.plan(player);
        // An empty plan sends nothing and does not call done.
        if (plan.isEmpty()) return;

        // the connection is held until every pack has a final status, or the timeout elapses
        Map<UUID, String> statuses = new ConcurrentHashMap<>();
        Set<UUID> finished = ConcurrentHashMap.newKeySet();
        // Counts one per plan entry, and each pack id counts down only once. Two entries with the
        // same id therefore keep the latch from reaching zero, and the wait runs to the timeout.
        CountDownLatch answered = new CountDownLatch(plan.size());
        try {
            List<Object> infos = new ArrayList<>();
            for (PackDelivery.PreJoin item : plan)
                infos.add(this.packInfo.invoke(null, item.pack().uuid(), URI.create(item.url()), item.pack().sha1()));
            Object callback = Proxy.newProxyInstance(this.callbackType.getClassLoader(),
                new Class<?>[]{this.callbackType}, (proxy, method, args) -> {
                    if ("packEventReceived".equals(method.getName()) && args != null && args.length == 3) {
                        UUID id = (UUID) args[0];
                        // Only the latest status per pack is kept; each intermediate status is
                        // overwritten by the next one.
                        boolean last = !(boolean) this.intermediate.invoke(args[1]);
                        statuses.put(id, ((Enum<?>) args[1]).name());
                        if (last && finished.add(id)) answered.countDown();
                        return null;
                    }
                    // The Object methods use identity, so the proxy behaves in hash-based
                    // collections; any other interface method returns null.
                    switch (method.getName()) {
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals":   return proxy == args[0];
                        case "toString": return "RPEngine pre-join callback";
                        default:         return null;
                    }
                });
            Object builder = this.requestBuilder.invoke(null);
            this.builderPacks.invoke(builder, infos);
            this.builderRequired.invoke(builder, this.source.force());
            // With replace false, these packs are added alongside the ones the client already
            // holds.
            this.builderReplace.invoke(builder, false);
            String prompt = this.source.prompt();
            // With no prompt, the builder's default stays in place.
            if (prompt != null) this.builderPrompt.invoke(builder, this.legacy.invoke(this.legacySerializer, prompt));
            this.builderCallback.invoke(builder, callback);
            this.sendPacks.invoke(audience, this.builderBuild.invoke(builder));
        } catch (ReflectiveOperationException | RuntimeException e) {
            this.logger.warning("Could not send the packs before join (send.before-join): " + e
                + ". They are sent once the player is in, as with it off.");
            // An empty plan with no verdicts tells the host that nothing was sent before join.
            this.source.done(player, List.of(), Map.of());
            return;
        }
        try {
            // The await result is not checked; after a timeout, packs with no final status carry
            // their last intermediate status or none at all.
            answered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and done is still called below.
            Thread.currentThread().interrupt();
        }
        // The statuses are snapshotted, so callbacks arriving after this do not change what the
        // host receives.
        this.source.done(player, plan, Map.copyOf(statuses));
    }
}
