// Stand-in for Paper's BukkitTask: a repeating task, counted in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Has no task id or sync flag, which Paper's task gives.
 */
public final class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long wait;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, long delay, long period) {
        this.owner = owner;
        this.task = task;
        this.period = period;
        this.wait = delay;
    }

    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }

    void tick() {
        if (--wait <= 0 && !cancelled) {
            wait = period;
            task.run();
        }
    }
}
