// Stand-in for the Bukkit API: a queued task.
package org.bukkit.scheduler;

public interface BukkitTask {
}
