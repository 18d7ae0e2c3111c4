// Stand-in for the Bukkit API: a task that queues itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	public BukkitTask runTask(Plugin plugin) {
		return plugin.getServer().getScheduler().runTask(plugin, this);
	}
}
