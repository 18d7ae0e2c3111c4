package com.cynedor.toggledeathscreen;

import com.cynedor.toggledeathscreen.Commands.ToggleOff;
import com.cynedor.toggledeathscreen.Commands.ToggleOn;
import com.cynedor.toggledeathscreen.Events.PlayerDeath;
import com.cynedor.toggledeathscreen.Events.PlayerJoin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Connection and query state are static so the command executors can reach
 * them through Main without a plugin instance.
 */
public class Main extends JavaPlugin implements Listener {
	
	static String HOST;
	static String DATABASE;
	public static String TABLE;
	static String URL;
	static String USER;
	static String PASS;
	
	public static Connection conn = null;
	public static Statement s = null;
	public static ResultSet rs = null;
	public static PreparedStatement ps = null;
	
	public void onEnable() {
		HOST = "jdbc:mysql://" + getConfig().getString("Host") + "/";
		DATABASE = getConfig().getString("Database");
		TABLE = getConfig().getString("Table");
		URL = HOST + DATABASE;
		USER = getConfig().getString("Username");
		PASS = getConfig().getString("Password");
		
		//Connect to Database
		try {
			// Loads the MySQL driver by class name so DriverManager can find it. If any step here
			// throws, the error is printed and conn or s may stay null; in MySQL mode the plugin
			// then disables itself.
			Class.forName ("com.mysql.jdbc.Driver");
			getLogger().info("About to connect to database");
			conn = DriverManager.getConnection(URL, USER, PASS);
			getLogger().info("Successfully connected.");

			s = conn.createStatement();
			getLogger().info("Successfully created statement.");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			if(getConfig().getBoolean("MySQL")) {
				getServer().getPluginManager().disablePlugin(this);
				return;
			}
		}
		
		//Setup config
		registerConfig();
		
		//Register Commands
		getCommand("tdOn").setExecutor(new ToggleOn(this));
		getCommand("tdOff").setExecutor(new ToggleOff(this));
		
		//Register Events
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvents(new PlayerJoin(this), this);
		pm.registerEvents(new PlayerDeath(this), this);
	}
	
	public void onDisable() {
		try {
			if(conn != null) {
				conn.close();
			}
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void registerConfig() {
		saveDefaultConfig();
	}
	
	/**
	 * Returns true when a row exists for this username. On true, rs is left on that row so callers
	 * can read its columns right away, and close ps when done. Any later query that reassigns rs
	 * replaces it. An SQL error is thrown to the caller.
	 */
	public static boolean getUser(String id) throws SQLException {
		String sql = "SELECT * FROM " + TABLE + " WHERE username = ?";
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			rs = ps.executeQuery();
			if(rs.next()) {
				return true;
			}
			else {
				ps.close();
				return false;
			}
		}
		catch(SQLException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
}
