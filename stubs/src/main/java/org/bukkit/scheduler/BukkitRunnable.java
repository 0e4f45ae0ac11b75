// Stand-in for Bukkit's BukkitRunnable (the real API is not served here): only the members RPEngine calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitRunnable: a Runnable that knows its own task. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() {
        if (task != null) task.cancel();
    }

    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }

    public synchronized BukkitTask runTask(Plugin plugin) { return task = Bukkit.getScheduler().runTask(plugin, this); }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        return task = Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
    }

    public synchronized int getTaskId() { return task == null ? -1 : task.getTaskId(); }
}
