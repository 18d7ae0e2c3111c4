/*
 * Runs the ToggleDeathScreen plugin end to end: each test writes config lines, loads the plugin
 * through StandInServer, sends it action lines, and checks both what was printed and what was
 * stored. In file mode the stored state is the Toggled On and Toggled Off lists in config.yml,
 * which saved reads back with SnakeYAML. In MySQL mode it is the toggled_on column, which row
 * reads through the plugin's static Main fields. The helpers share the server and output fields,
 * so each test must call enable before run.
 */
package com.cynedor.toggledeathscreen;

import static org.bukkit.ChatColor.GOLD;
import static org.bukkit.ChatColor.RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Each test enables the plugin from the test class path through the stand-in server, with the given
 * lines in plugins/ToggleDeathScreen/config.yml. MySQL-mode tests need the MariaDB that .ci/run sets up.
 */
public class ToggleDeathScreenTest {

	/**
	 * The rule gives each test a fresh root folder, so no config.yml or plugin data carries over
	 * from another test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Collects everything the server prints, including the Enabled or Disabled line from load; run
	 * clears it first, so that line never reaches a test's assertions.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private StandInServer server;

	private JavaPlugin enable(String... config) throws Exception {
		// With no lines, no config.yml is written, so the plugin starts with none; the first test
		// checks the file that exists after enable.
		if(config.length > 0) {
			configFile().getParentFile().mkdirs();
			// Files.write puts each argument on its own line, so each argument is one top-level
			// YAML entry such as "Toggled On: [Steve]".
			Files.write(configFile().toPath(), Arrays.asList(config));
		}
		server = new StandInServer(folder.getRoot(), new PrintStream(output, true, "UTF-8"));
		// Loading through the test class loader takes plugin.yml, the main class and the default
		// config.yml from the test class path.
		JavaPlugin plugin = server.load(getClass().getClassLoader());
		// Only the exact line "MySQL: true" triggers the wipe, which empties the table so rows
		// from earlier tests do not change this test's results. A plugin that ended up disabled,
		// as in the wrong-password test, is not touched.
		if(plugin.isEnabled() && Arrays.asList(config).contains("MySQL: true")) {
			Main.s.executeUpdate("DELETE FROM " + Main.TABLE);
		}
		return plugin;
	}

	/** Runs the lines through the server and returns what it printed. */
	private String run(String... lines) throws Exception {
		output.reset();
		for(String line : lines) {
			server.handle(line);
		}
		return output.toString("UTF-8");
	}

	private File configFile() {
		return new File(folder.getRoot(), "plugins/ToggleDeathScreen/config.yml");
	}

	/** The list as saved in config.yml. */
	private List<?> saved(String key) throws Exception {
		try(InputStream in = new FileInputStream(configFile())) {
			// A key missing from the file gives null, and a key holding something other than a
			// list fails the cast.
			return (List<?>) new Yaml().<Map<String, Object>>load(in).get(key);
		}
	}

	private int row(String name) throws Exception {
		// Gives -1 for a name with no row, so the tests can tell a missing row from 0 (off) and 1
		// (on). Main.rs is read only after Main.getUser returned true.
		return Main.getUser(name) ? Main.rs.getInt("toggled_on") : -1;
	}

	@Test
	public void enableCopiesTheDefaultConfigAndRegistersCommandsAndListeners() throws Exception {
		enable();
		assertTrue(new String(Files.readAllBytes(configFile().toPath()), "UTF-8").contains("MySQL: false"));
		// The mixed-case labels check that lookup ignores case, because StandInServer lowercases
		// the label before finding the command.
		String said = run("Steve /tdOn", "Alex /TDOFF", "die Alex", "die Steve");
		assertFalse(said.contains("Unknown command."));
		assertTrue(said.contains("Alex respawned"));
		assertTrue(said.contains("Steve sees the death screen"));
	}

	@Test
	public void mySqlEnableDisablesThePluginWhenTheDatabaseRefusesTheLogin() throws Exception {
		JavaPlugin plugin = enable("MySQL: true", "Password: wrong");
		assertFalse(plugin.isEnabled());
		assertTrue(run("Steve /tdoff").contains("[Steve] Cannot run /tdoff: its plugin is disabled."));
	}

	@Test
	public void joinListsANewPlayerByDefaultOnAndLeavesAListedOneAlone() throws Exception {
		// Only Alex is pre-listed. Steve, as a new player, goes into Toggled On under the default,
		// and Alex is left in Toggled Off.
		JavaPlugin plugin = enable("Toggled Off: [Alex]");
		run("join Steve", "join Alex");
		assertEquals(Arrays.asList("Steve"), saved("Toggled On"));
		// Changes only the in-memory config, so the following joins see Default On false.
		// Herobrine is appended after Alex in Toggled Off, and Steve, already listed, stays in
		// Toggled On.
		plugin.getConfig().set("Default On", false);
		run("join Herobrine", "join Steve");
		assertEquals(Arrays.asList("Steve"), saved("Toggled On"));
		assertEquals(Arrays.asList("Alex", "Herobrine"), saved("Toggled Off"));
	}

	@Test
	public void togglesMoveTheNameBetweenTheListsAndSaveTheConfig() throws Exception {
		enable("Toggled On: [Steve]");
		assertTrue(run("Steve /tdoff").contains("[Steve] " + GOLD + "You have toggled your death screen off!"));
		// The emptied list is saved as [], not removed, so it compares equal to an empty list.
		assertEquals(Collections.emptyList(), saved("Toggled On"));
		assertEquals(Arrays.asList("Steve"), saved("Toggled Off"));
		assertTrue(run("Steve /tdon").contains("[Steve] " + GOLD + "You have toggled your death screen on!"));
		assertEquals(Arrays.asList("Steve"), saved("Toggled On"));
		assertEquals(Collections.emptyList(), saved("Toggled Off"));
	}

	@Test
	public void usePermissionsRefusesAPlayerWithoutTheToggle() throws Exception {
		// Toggled Off is given as [] so that the check after the refusal compares against a list;
		// if the key were absent, saved would return null.
		enable("Use Permissions: true", "Toggled On: [Steve]", "Toggled Off: []");
		assertTrue(run("Steve /tdoff").contains("[Steve] " + RED + "You don't have permissions for this command!"));
		assertEquals(Collections.emptyList(), saved("Toggled Off"));
		// grant adds the permission to Steve only; the console answers true to every permission
		// check.
		run("grant Steve ToggleDeathScreen.toggle", "Steve /tdoff");
		assertEquals(Arrays.asList("Steve"), saved("Toggled Off"));
	}

	@Test
	public void deathRespawnsOnlyAPlayerListedOff() throws Exception {
		enable("Toggled On: [Steve]", "Toggled Off: [Alex]");
		String said = run("die Alex", "die Steve");
		assertTrue(said.contains("Alex respawned"));
		assertTrue(said.contains("Steve sees the death screen"));
	}

	@Test
	public void mySqlJoinInsertsTheDefaultAndLeavesAnExistingRow() throws Exception {
		JavaPlugin plugin = enable("MySQL: true");
		run("join Steve");
		assertEquals(1, row("Steve"));
		plugin.getConfig().set("Default On", false);
		// Alex is new, so his row is inserted with 0 under the changed default, while Steve's
		// existing row keeps the 1 written by his first join.
		run("join Alex", "join Steve");
		assertEquals(0, row("Alex"));
		assertEquals(1, row("Steve"));
	}

	@Test
	public void mySqlTogglesSetTheRowAndSayWhenItIsAlreadySet() throws Exception {
		enable("MySQL: true");
		assertTrue(run("join Steve", "Steve /tdoff").contains("[Steve] " + GOLD + "You have toggled your death screen off!"));
		assertEquals(0, row("Steve"));
		assertTrue(run("Steve /tdoff").contains("[Steve] " + GOLD + "You're death screen is already toggled off!"));
		assertTrue(run("Steve /tdon").contains("[Steve] " + GOLD + "You have toggled your death screen on!"));
		assertEquals(1, row("Steve"));
		assertTrue(run("Steve /tdon").contains("[Steve] " + GOLD + "You're death screen is already toggled on!"));
		// A line starting with "/" runs as the console, which is not a player, so the plugin
		// refuses it.
		assertTrue(run("/tdon").contains("[CONSOLE] " + RED + "This plugin is for players only!"));
	}

	@Test
	public void mySqlUsePermissionsRefusesAPlayerWithoutTheToggle() throws Exception {
		enable("MySQL: true", "Use Permissions: true");
		// Steve must join first so that he has a row; the refused command leaves that row at 1.
		assertTrue(run("join Steve", "Steve /tdoff").contains("[Steve] " + RED + "You don't have permissions for this command!"));
		assertEquals(1, row("Steve"));
		run("grant Steve ToggleDeathScreen.toggle", "Steve /tdoff");
		assertEquals(0, row("Steve"));
	}

	@Test
	public void mySqlDeathRespawnsAPlayerWhoseScreenIsOff() throws Exception {
		enable("MySQL: true");
		// The server prints the death result only after running the tasks queued during the line,
		// so a respawn the plugin schedules from the death event shows up as "respawned".
		assertTrue(run("join Steve", "Steve /tdoff", "die Steve").contains("Steve respawned"));
		assertTrue(run("Steve /tdon", "die Steve").contains("Steve sees the death screen"));
	}
}
