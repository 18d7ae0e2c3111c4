// Stand-in for a Minecraft server, and nothing more: it loads each plugins/*.jar, enables it, then reads
// standard input, one action a line, and runs the tasks queued for the next tick after each line; at the
// end of the input it disables the plugins:
//   join NAME | die NAME | grant NAME PERMISSION | NAME /COMMAND ARGS... | /COMMAND ARGS... (the console)
// Each message sent to a player or the console is printed as "[NAME] text", and a command that returns
// false sends its usage, "/COMMAND".
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
	private final File folder;
	private final PrintStream out;
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<Method, Listener>();
	private final Map<Listener, Plugin> owners = new HashMap<Listener, Plugin>();
	private final Map<String, StandInPlayer> players = new HashMap<String, StandInPlayer>();
	private List<Runnable> tasks = new ArrayList<Runnable>();
	private final Sender console = new Sender("CONSOLE") {
		@Override
		public boolean hasPermission(String name) {
			return true;
		}
	};

	public StandInServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), new PrintStream(System.out, true, "UTF-8"));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
		for(File jar : jars == null ? new File[0] : jars) {
			plugins.add(server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()})));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for(String line; (line = in.readLine()) != null; ) {
			server.handle(line);
		}
		for(JavaPlugin plugin : plugins) {
			server.disablePlugin(plugin);
		}
	}

	/** Loads the plugin whose plugin.yml the loader holds, as a server does at start, and enables it. */
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
		Map<String, PluginCommand> own = new HashMap<String, PluginCommand>();
		// Aliases in plugin.yml are not registered, so only the listed command names can be run,
		// unlike in Bukkit.
		for(Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
			own.put(command.toString().toLowerCase(), new PluginCommand(command.toString(), plugin));
		}
		commands.putAll(own);
		plugin.init(this, new File(folder, "plugins/" + name), loader, own);
		// An exception from onEnable propagates out of load to the caller, whereas Bukkit logs
		// errors thrown while enabling a plugin and goes on.
		plugin.setEnabled(true);
		out.println((plugin.isEnabled() ? "Enabled " : "Disabled ") + name);
		return plugin;
	}

	public void handle(String line) {
		String[] words = line.trim().split(" +");
		StandInPlayer dying = null;
		try {
			if(words[0].equals("join")) {
				fire(new PlayerJoinEvent(player(words[1])));
			}
			else if(words[0].equals("die")) {
				dying = player(words[1]);
				dying.dead = true;
				fire(new PlayerDeathEvent(dying));
			}
			else if(words[0].equals("grant")) {
				player(words[1]).permissions.add(words[2]);
			}
			else if(words[0].startsWith("/")) {
				command(console, words, 0);
			}
			else if(words.length > 1 && words[1].startsWith("/")) {
				command(player(words[0]), words, 1);
			}
			else if(!words[0].isEmpty()) {
				out.println("Unknown action: join NAME | die NAME | grant NAME PERMISSION | [NAME] /COMMAND ARGS...");
			}
		}
		catch(RuntimeException e) {
			e.printStackTrace();
		}
		List<Runnable> tick = tasks;
		tasks = new ArrayList<Runnable>();
		for(Runnable task : tick) {
			try {
				task.run();
			}
			catch(RuntimeException e) {
				e.printStackTrace();
			}
		}
		if(dying != null) {
			out.println(dying.getName() + (dying.dead ? " sees the death screen" : " respawned"));
		}
	}

	private StandInPlayer player(String name) {
		if(!players.containsKey(name)) {
			players.put(name, new StandInPlayer(name));
		}
		return players.get(name);
	}

	private void command(CommandSender sender, String[] words, int at) {
		String label = words[at].substring(1);
		PluginCommand command = commands.get(label.toLowerCase());
		if(command == null) {
			sender.sendMessage("Unknown command.");
		}
		else if(!command.getPlugin().isEnabled()) {
			sender.sendMessage("Cannot run /" + label + ": its plugin is disabled.");
		}
		else if(!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, at + 1, words.length))) {
			sender.sendMessage("/" + command.getName());
		}
	}

	private void fire(Event event) {
		for(Map.Entry<Method, Listener> handler : handlers.entrySet()) {
			if(owners.get(handler.getValue()).isEnabled() && handler.getKey().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getKey().invoke(handler.getValue(), event);
				}
				catch(InvocationTargetException e) {
					e.getCause().printStackTrace();
				}
				catch(IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are scanned, so a non-public @EventHandler method is never called;
		// Bukkit also registers non-public handlers.
		for(Method method : listener.getClass().getMethods()) {
			if(method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.put(method, listener);
				owners.put(listener, plugin);
			}
		}
	}

	public void disablePlugin(Plugin plugin) {
		if(plugin.isEnabled()) {
			((JavaPlugin) plugin).setEnabled(false);
		}
	}

	public BukkitTask runTask(Plugin plugin, Runnable task) {
		// A task is queued even for a disabled plugin, where Bukkit throws
		// IllegalPluginAccessException.
		tasks.add(task);
		return new BukkitTask() {
		};
	}

	private class Sender implements CommandSender {
		private final String name;
		final Set<String> permissions = new HashSet<String>();

		Sender(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}

		public boolean hasPermission(String name) {
			return permissions.contains(name);
		}
	}

	private class StandInPlayer extends Sender implements Player {
		boolean dead;

		StandInPlayer(String name) {
			super(name);
		}

		public Player.Spigot spigot() {
			return new Player.Spigot() {
				@Override
				public void respawn() {
					dead = false;
				}
			};
		}
	}
}
