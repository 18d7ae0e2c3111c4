// Stand-in for the Bukkit API: the base class of a plugin. The stand-in server calls init with the
// plugin's data folder plugins/<name>/, the loader of its jar and its commands from plugin.yml, then
// setEnabled(true), and setEnabled(false) when the plugin is disabled.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File configFile;
	private ClassLoader loader;
	private Map<String, PluginCommand> commands;
	private Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	public final void init(Server server, File dataFolder, ClassLoader loader, Map<String, PluginCommand> commands) {
		this.server = server;
		this.configFile = new File(dataFolder, "config.yml");
		this.loader = loader;
		this.commands = commands;
		this.logger = Logger.getLogger(dataFolder.getName());
	}

	/**
	 * Runs onEnable or onDisable on every call, even when the state does not change; Bukkit's
	 * setEnabled acts only on a change.
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if(enabled) {
			onEnable();
		}
		else {
			onDisable();
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public FileConfiguration getConfig() {
		if(config == null) {
			try {
				config = new FileConfiguration(configFile, loader.getResource("config.yml"));
			}
			catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		}
		catch(IOException e) {
			logger.log(Level.SEVERE, "Could not save " + configFile, e);
		}
	}

	public void saveDefaultConfig() {
		if(!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			// A jar without config.yml fails here on a null stream, where Bukkit throws
			// IllegalArgumentException naming the resource.
			try(InputStream in = loader.getResourceAsStream("config.yml")) {
				Files.copy(in, configFile.toPath());
			}
			catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}
}
