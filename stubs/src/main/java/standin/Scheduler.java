/*
 * Stand-in for the server's scheduler: sync tasks run on the main thread when the server ticks (the console's
 * "tick n"), async tasks on a thread pool after their delay in ticks.
 */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Consumer<BukkitTask> body;
        final long period;
        final boolean sync;
        long due;
        volatile boolean cancelled;
        volatile boolean running;

        Task(Plugin owner, Consumer<BukkitTask> body, long delay, long period, boolean sync) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.sync = sync;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return sync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        void run() {
            running = true;
            try {
                body.accept(this);
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            } finally {
                running = false;
            }
        }
    }

    public long currentTick() { return tick; }

    /** Runs one server tick: every sync task that is due, in the order it was scheduled. */
    public void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && t.due <= tick) due.add(t);
        due.sort(Comparator.comparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = tick + t.period;
            else tasks.remove(t);
            if (t.sync) t.run();
            else async.execute(t::run);
        }
    }

    private Task add(Plugin plugin, Consumer<BukkitTask> body, long delay, long period, boolean sync) {
        // Throws IllegalStateException for both a null and a disabled plugin, where Bukkit throws
        // IllegalArgumentException and IllegalPluginAccessException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, delay, period, sync);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, t -> task.run(), 0, -1, true); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, t -> task.run(), delay, -1, true); }

    /**
     * Here a period below 1 repeats every tick, in every timer; Bukkit treats 0 that way but runs
     * a task with a negative period only once.
     */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), delay, Math.max(1, period), true);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        // This task never enters tasks, so cancelTask, cancelTasks and isQueued cannot see it, and
        // it starts at once, where Bukkit tracks it and starts it on the next tick.
        Task t = new Task(plugin, x -> task.run(), 0, -1, false);
        async.execute(t::run);
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), delay, Math.max(1, period), false);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        add(plugin, t -> future.run(), 0, -1, true);
        return future;
    }

    @Override
    public void cancelTask(int id) {
        for (Task t : tasks) if (t.id == id) t.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
    }

    @Override
    public boolean isCurrentlyRunning(int id) {
        for (Task t : tasks) if (t.id == id) return t.running;
        return false;
    }

    @Override
    public boolean isQueued(int id) {
        for (Task t : tasks) if (t.id == id) return !t.cancelled;
        return false;
    }

    void shutdown() { async.shutdownNow(); }
}
