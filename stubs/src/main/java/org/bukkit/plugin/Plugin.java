// Stand-in for the Bukkit API: a plugin.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
	Server getServer();

	boolean isEnabled();
}
