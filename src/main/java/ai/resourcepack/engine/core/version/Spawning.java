package ai.resourcepack.engine.core.version;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Spawns an entity and dresses it, whichever {@code World.spawn} callback the
 * server offers.
 *
 * <p>The modern arm is compiled directly. The older arm takes
 * {@code org.bukkit.util.Consumer}, so it is only reached through a
 * {@link MethodHandle} and a {@link Proxy}. A server with neither gets the entity
 * spawned first and dressed afterwards.</p>
 */
public final class Spawning {

    private Spawning() {}

    /** One way of spawning and dressing an entity. */
    private interface Arm {
        <T extends Entity> T spawn(World world, Location where, Class<T> type, Consumer<? super T> dress);
    }

    /**
     * Spawn an entity, then dress it, in one step.
     *
     * <p>When a render is inside a {@link #forAudience} scope, the entity is
     * dressed, hidden by default, and then shown to every viewer of the scope.</p>
     */
    public static <T extends Entity> T spawn(World world, Location where, Class<T> type, Consumer<? super T> dress) {
        Audience audience = AUDIENCE.get();
        if (audience == null) {
            return ARM.spawn(world, where, type, dress);
        }
        // Hiding runs after dress, so dress cannot leave the entity visible. On the
        // spawn-then-dress arm this runs only after the entity is in the world.
        T entity = ARM.spawn(world, where, type, (T e) -> {
            dress.accept(e);
            e.setVisibleByDefault(false);
        });
        // Shown only once spawning returns; with no owner set, nobody sees it.
        audience.show(entity);
        return entity;
    }

    // ------------------------------------------------ rendering for one audience

    /** The players the current thread's render is drawn for. */
    private static final ThreadLocal<Audience> AUDIENCE = new ThreadLocal<>();

    /**
     * The plugin entities are shown on behalf of. Left unset, scoped entities are
     * shown to nobody.
     */
    private static volatile Plugin owner;

    /** Point spawning at the plugin. */
    public static void owner(Plugin plugin) {
        owner = plugin;
    }

    /**
     * Render everything spawned inside the body for exactly these players.
     *
     * <p>The previous audience is put back even when the body throws. With no
     * viewers the body simply runs unscoped.</p>
     */
    public static <R> R forAudience(Collection<? extends Player> viewers, Supplier<R> body) {
        // Only null runs unscoped; an empty collection still scopes, so everything spawned is
        // hidden from everyone.
        if (viewers == null) {
            return body.get();
        }
        // Scopes nest: the inner audience replaces the outer one until the body ends.
        Audience previous = AUDIENCE.get();
        AUDIENCE.set(new Audience(viewers));
        try {
            return body.get();
        } finally {
            if (previous == null) {
                // Removed rather than set to null, so the thread keeps no entry once the outermost
                // scope ends.
                AUDIENCE.remove();
            } else {
                AUDIENCE.set(previous);
            }
        }
    }

    /** Whether a render is currently drawing for an audience rather than the world. */
    public static boolean scoped() {
        return AUDIENCE.get() != null;
    }

    /**
     * The players an entity is drawn for: one {@code showEntity} per viewer still
     * online.
     */
    public static final class Audience {

        /**
         * Ids rather than players, so someone gone by show time is skipped; each viewer is shown
         * once however often they were passed.
         */
        private final Set<java.util.UUID> viewers = new java.util.LinkedHashSet<>();

        private Audience(Collection<? extends Player> players) {
            if (players == null) {
                return;
            }
            for (Player player : players) {
                if (player != null) {
                    viewers.add(player.getUniqueId());
                }
            }
        }

        void show(Entity entity) {
            Plugin plugin = owner;
            if (plugin == null || entity == null) {
                return;
            }
            for (java.util.UUID id : viewers) {
                // Null for a player no longer online.
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    player.showEntity(plugin, entity);
                }
            }
        }
    }

    /** The spawning arm this server supports, chosen once. */
    private static final Arm ARM = choose();

    /**
     * Runs once, while the class is initialised, and the answer holds from then on.
     */
    private static Arm choose() {
        // Ask the server which spawn overload it has, and build the arm the answer names.
        try {
            // Throws NoSuchMethodException when the server lacks the java.util.function.Consumer
            // overload.
            World.class.getMethod("spawn", Location.class, Class.class, Consumer.class);
            return ModernSpawning::spawn;
        } catch (NoSuchMethodException noModern) {
            // Not there; try the overload taking org.bukkit.util.Consumer.
        }
        try {
            // A missing class, method or access fails as a ReflectiveOperationException and falls
            // to the last arm.
            Class<?> bukkitConsumer = Class.forName("org.bukkit.util.Consumer");
            Method method = World.class.getMethod("spawn", Location.class, Class.class, bukkitConsumer);
            // The callback slot is typed as Object so invokeExact can pass the proxy without
            // naming that type; the casts at the call make the call site match this type exactly.
            MethodHandle handle = MethodHandles.publicLookup()
                    .unreflect(method)
                    .asType(MethodType.methodType(Entity.class,
                            World.class, Location.class, Class.class, Object.class));
            return new Arm() {
                @Override
                public <T extends Entity> T spawn(World world, Location where, Class<T> type,
                                                   Consumer<? super T> dress) {
                    // The callback implements the interface the server names, and the call
                    // goes through the handle as an Object so nothing here names that type.
                    Object callback = Proxy.newProxyInstance(
                            Spawning.class.getClassLoader(),
                            new Class<?>[]{bukkitConsumer},
                            (proxy, m, args) -> switch (m.getName()) {
                                // An entity of another type than asked for throws
                                // ClassCastException out of the server's call.
                                case "accept" -> { dress.accept(type.cast(args[0])); yield null; }
                                // Identity equality and hash, so the proxy behaves like an
                                // ordinary object in sets and maps.
                                case "hashCode" -> System.identityHashCode(proxy);
                                case "equals" -> proxy == args[0];
                                case "toString" -> "Spawning$dress";
                                default -> throw new UnsupportedOperationException(m.getName());
                            });
                    try {
                        return type.cast((Entity) handle.invokeExact(world, where, (Class<?>) type, callback));
                    } catch (RuntimeException | Error re) {
                        throw re;
                    } catch (Throwable thrown) {
                        throw new IllegalStateException(thrown);
                    }
                }
            };
        } catch (ReflectiveOperationException olderApi) {
            // No callback overload at all: spawn first, then dress.
            return new Arm() {
                @Override
                public <T extends Entity> T spawn(World world, Location where, Class<T> type,
                                                   Consumer<? super T> dress) {
                    T entity = world.spawn(where, type);
                    dress.accept(entity);
                    return entity;
                }
            };
        }
    }
}
