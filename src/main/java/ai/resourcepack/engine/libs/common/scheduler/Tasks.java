package ai.resourcepack.engine.libs.common.scheduler;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Runs work on the thread that owns what it touches.
 *
 * <p>A Bukkit or Paper server has one main thread, so every task goes to its scheduler and
 * the main thread owns everything. On Folia the work goes to the global region, to the region
 * that owns a location, or to an entity's own scheduler. Folia's API is reached by name, so
 * nothing here touches it unless its classes are on the server.</p>
 */
public final class Tasks {

    private Tasks() {}

    /** A scheduled task. */
    public interface Handle {

        /** Returned when nothing was scheduled; cancelling it does nothing. */
        Handle NONE = () -> {};

        void cancel();
    }

    /** Looked up once: the class only Folia's region threading has. */
    private static final boolean FOLIA = detect();

    private static boolean detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** {@code true} when this server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Whether the calling thread runs server-wide work: the main thread, or Folia's global region. */
    public static boolean global() {
        return FOLIA ? (Boolean) Folia.call(Bukkit.class, null, "isGlobalTickThread") : Bukkit.isPrimaryThread();
    }

    /** Whether the calling thread may touch the entity now. */
    public static boolean owns(Entity entity) {
        return FOLIA ? (Boolean) Folia.call(Bukkit.class, null, "isOwnedByCurrentRegion", entity)
                : Bukkit.isPrimaryThread();
    }

    /** Whether the calling thread may touch the location now. */
    public static boolean owns(Location location) {
        return FOLIA ? (Boolean) Folia.call(Bukkit.class, null, "isOwnedByCurrentRegion", location)
                : Bukkit.isPrimaryThread();
    }

    /** Runs the work on the next tick of the global region. */
    public static Handle global(Plugin plugin, Runnable work) {
        if (FOLIA) return Folia.global("run", plugin, work);
        return Bukkit.getScheduler().runTask(plugin, work)::cancel;
    }

    public static Handle globalLater(Plugin plugin, Runnable work, long delay) {
        if (FOLIA) return Folia.global("runDelayed", plugin, work, Math.max(1L, delay));
        return Bukkit.getScheduler().runTaskLater(plugin, work, delay)::cancel;
    }

    public static Handle globalTimer(Plugin plugin, Runnable work, long delay, long period) {
        if (FOLIA) return Folia.global("runAtFixedRate", plugin, work, Math.max(1L, delay), Math.max(1L, period));
        return Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period)::cancel;
    }

    /** Runs the work at once when the calling thread owns the entity, else on the entity's next tick. */
    public static void now(Plugin plugin, Entity entity, Runnable work) {
        if (owns(entity)) work.run();
        else on(plugin, entity, work);
    }

    /** Runs the work at once when the calling thread owns the location, else on its region's next tick. */
    public static void nowAt(Plugin plugin, Location location, Runnable work) {
        if (owns(location)) work.run();
        else at(plugin, location, work);
    }

    /** Runs the work on the entity's next tick; nothing runs once the entity has left the world. */
    public static Handle on(Plugin plugin, Entity entity, Runnable work) {
        return entity(plugin, entity, work, null, 0, 0);
    }

    public static Handle onLater(Plugin plugin, Entity entity, Runnable work, long delay) {
        return entity(plugin, entity, work, null, Math.max(1L, delay), 0);
    }

    /**
     * Runs the work after the delay, on the entity's scheduler; {@code retired} runs instead when
     * the entity has left the world by then. {@link Handle#NONE} when nothing could be scheduled.
     */
    public static Handle onLater(Plugin plugin, Entity entity, Runnable work, Runnable retired, long delay) {
        return entity(plugin, entity, work, retired, Math.max(1L, delay), 0);
    }

    public static Handle onTimer(Plugin plugin, Entity entity, Runnable work, long delay, long period) {
        return entity(plugin, entity, work, null, Math.max(1L, delay), Math.max(1L, period));
    }

    /** Runs the work on the next tick of the region that owns the location. */
    public static Handle at(Plugin plugin, Location location, Runnable work) {
        if (FOLIA) return Folia.region("run", plugin, location, work);
        return Bukkit.getScheduler().runTask(plugin, work)::cancel;
    }

    public static Handle atLater(Plugin plugin, Location location, Runnable work, long delay) {
        if (FOLIA) return Folia.region("runDelayed", plugin, location, work, Math.max(1L, delay));
        return Bukkit.getScheduler().runTaskLater(plugin, work, delay)::cancel;
    }

    public static Handle atTimer(Plugin plugin, Location location, Runnable work, long delay, long period) {
        if (FOLIA) {
            return Folia.region("runAtFixedRate", plugin, location, work, Math.max(1L, delay), Math.max(1L, period));
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, work, delay, period)::cancel;
    }

    /**
     * Moves the entity. Off Folia it moves at once, from the calling thread; on Folia the move
     * completes later on the owning region.
     */
    @SuppressWarnings("unchecked")
    public static CompletableFuture<Boolean> teleport(Entity entity, Location to) {
        if (FOLIA) return (CompletableFuture<Boolean>) Folia.call(Entity.class, entity, "teleportAsync", to);
        return CompletableFuture.completedFuture(entity.teleport(to));
    }

    /** A delay of 0 runs on the next tick; a period of 0 runs once. */
    private static Handle entity(Plugin plugin, Entity entity, Runnable work, Runnable retired, long delay, long period) {
        if (FOLIA) return Folia.entity(plugin, entity, work, retired, delay, period);
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // An online player keeps its tasks even while dead; any other entity until it is removed.
                if (entity instanceof Player player ? player.isOnline() : entity.isValid()) {
                    work.run();
                    return;
                }
                cancel();
                if (retired != null) retired.run();
            }
        };
        if (period > 0) task.runTaskTimer(plugin, delay, period);
        else if (delay > 0) task.runTaskLater(plugin, delay);
        else task.runTask(plugin);
        return task::cancel;
    }

    /** Folia's schedulers, called by name. */
    private static final class Folia {

        private static final String SCHEDULERS = "io.papermc.paper.threadedregions.scheduler.";

        static Handle global(String how, Plugin plugin, Runnable work, Object... times) {
            Object scheduler = call(Bukkit.class, null, "getGlobalRegionScheduler");
            Object[] args = join(new Object[] {plugin, body(work)}, times);
            return handle(call(type("GlobalRegionScheduler"), scheduler, how, args));
        }

        static Handle region(String how, Plugin plugin, Location location, Runnable work, Object... times) {
            Object scheduler = call(Bukkit.class, null, "getRegionScheduler");
            Object[] args = join(new Object[] {plugin, location, body(work)}, times);
            return handle(call(type("RegionScheduler"), scheduler, how, args));
        }

        static Handle entity(Plugin plugin, Entity entity, Runnable work, Runnable retired, long delay, long period) {
            Object scheduler = call(Entity.class, entity, "getScheduler");
            Object[] head = {plugin, body(work), retired};
            Class<?> type = type("EntityScheduler");
            Object task = period > 0 ? call(type, scheduler, "runAtFixedRate", join(head, delay, period))
                    : delay > 0 ? call(type, scheduler, "runDelayed", join(head, delay))
                    : call(type, scheduler, "run", head);
            // Null when the entity was already retired: nothing was scheduled.
            return task == null ? Handle.NONE : handle(task);
        }

        private static Consumer<Object> body(Runnable work) {
            return task -> work.run();
        }

        private static Handle handle(Object task) {
            return () -> call(type("ScheduledTask"), task, "cancel");
        }

        private static Object[] join(Object[] head, Object... tail) {
            Object[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }

        private static Class<?> type(String name) {
            try {
                return Class.forName(SCHEDULERS + name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Calls the public method of {@code type} with this name whose parameters take the arguments. */
        static Object call(Class<?> type, Object target, String name, Object... args) {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalStateException("No " + type.getName() + "." + name);
        }

        private static boolean fits(Class<?>[] parameters, Object[] args) {
            if (parameters.length != args.length) return false;
            for (int i = 0; i < args.length; i++) {
                Class<?> boxed = MethodType.methodType(parameters[i]).wrap().returnType();
                if (args[i] != null && !boxed.isInstance(args[i])) return false;
            }
            return true;
        }
    }
}
