// Stand-in for Paper's BukkitScheduler: repeating tasks run on the server's ticks, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: each task whose time has come runs once. */
    public void tick() {
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            try {
                task.tick();
            } catch (RuntimeException ex) {
                Bukkit.getServer().print("[error] task of " + task.getOwner().getName() + " failed: " + ex);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
    }
}
