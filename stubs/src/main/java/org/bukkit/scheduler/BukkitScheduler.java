// Stand-in for Bukkit's BukkitScheduler (the real API is not served here): only the members RPEngine calls.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitScheduler. */
public interface BukkitScheduler {
    /**
     * In this stub every scheduling method, this one included, is only declared, so which ticks a
     * task waits and on which thread it runs depend on the implementation behind
     * Bukkit.getScheduler().
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /**
     * Takes Consumer<BukkitTask>, whereas Bukkit takes Consumer<? super BukkitTask>, so a
     * Consumer<Object> compiles only against Bukkit's version.
     */
    void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);

    void cancelTask(int id);

    void cancelTasks(Plugin plugin);

    boolean isCurrentlyRunning(int id);

    boolean isQueued(int id);
}
