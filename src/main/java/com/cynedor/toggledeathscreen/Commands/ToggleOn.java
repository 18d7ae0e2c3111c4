/*
 * Handles the tdon command, the mirror of tdoff. It sets the sender's toggled_on column to 1 in
 * MySQL, or moves the sender's name from the Toggled Off list to Toggled On in the config,
 * depending on the MySQL flag. Database access goes through Main's shared static statement and the
 * result set that Main.getUser positions.
 */
package com.cynedor.toggledeathscreen.Commands;

import com.cynedor.toggledeathscreen.Main;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ToggleOn implements CommandExecutor {

	/**
	 * Recomputed from the MySQL config flag on each call: 1 selects the database path and 2
	 * selects the config lists.
	 */
	int sqlon;
	private Main plugin;
	
	public ToggleOn(Main plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Returns true after any handled toggle or permission refusal. Returns false only when a
	 * non-Player sender reaches the end.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
	
		String name = sender.getName();
		
		//Check to see if MySQL is being used
		if(plugin.getConfig().getBoolean("MySQL")) {
			sqlon = 1;
		}
		else {
			sqlon = 2;
		}
		
		//Toggle Death Screen
		switch(sqlon) {
		
			/////////////MySQL/////////////
			case 1: 	
				if (plugin.getConfig().getBoolean("Use Permissions")){
					if(sender.hasPermission("ToggleDeathScreen.toggle")) {
						// The registered name is tdOn, hence the case-insensitive comparison.
						if(cmd.getName().equalsIgnoreCase("tdon")) {
							try {
								String sql = "SELECT * FROM " + Main.TABLE + " WHERE username = ? ";
								Main.ps = Main.conn.prepareStatement(sql);
								Main.ps.setString(1, name);
								Main.ps.executeQuery();
								Main.ps.close();
							}
							catch(SQLException e) {
								e.printStackTrace();
							}
							try {
								// There is no else branch here. When no row exists, control leaves
								// the try and reaches the break ending the MySQL case without
								// writing anything.
								if(Main.getUser(name)) {
									// The value is read while Main.rs is still open, since closing
									// Main.ps on the next line closes it too.
									int onOrOff = Main.rs.getInt("toggled_on");
									Main.ps.close();
									// Only a stored 1 counts as already on. Any other value, such
									// as 0, leads to the UPDATE.
									if(onOrOff == 1) {
										sender.sendMessage(ChatColor.GOLD + "You're death screen is already toggled on!");
										return true;
									}
									else {
										String sql = "UPDATE " + Main.TABLE + " SET toggled_on = 1 " + " WHERE username = ? ";
										Main.ps = Main.conn.prepareStatement(sql);
										Main.ps.setString(1, name);
										Main.ps.executeUpdate();
										Main.ps.close();
										sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen on!");
										return true;
									}
								}
							}
							catch(SQLException e) {
								// After this message, control continues to the break that ends the
								// MySQL case.
								sender.sendMessage(ChatColor.RED + "Could not toggle your death screen on!");
								e.printStackTrace();
							}
						}
					}
					else {
						sender.sendMessage(ChatColor.RED + "You don't have permissions for this command!");
						return true;
					}
				}
				else {
					if(cmd.getName().equalsIgnoreCase("tdon")) {
						try {
							String sql = "SELECT * FROM " + Main.TABLE + " WHERE username = ? ";
							Main.ps = Main.conn.prepareStatement(sql);
							Main.ps.setString(1, name);
							Main.ps.executeQuery();
							Main.ps.close();
						}
						catch(SQLException e) {
							e.printStackTrace();
						}
						try {
							if(Main.getUser(name)) {
								int onOrOff = Main.rs.getInt("toggled_on");
								Main.ps.close();
								if(onOrOff == 1) {
									sender.sendMessage(ChatColor.GOLD + "You're death screen is already toggled on!");
									return true;
								}
								else {
									String sql = "UPDATE " + Main.TABLE + " SET toggled_on = 1 " + " WHERE username = ? ";
									Main.ps = Main.conn.prepareStatement(sql);
									Main.ps.setString(1, name);
									Main.ps.executeUpdate();
									Main.ps.close();
									sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen on!");
									return true;
								}
							}
						}
						catch(SQLException e) {
							sender.sendMessage(ChatColor.RED + "Could not toggle your death screen on!");
							e.printStackTrace();
						}
					}
				}
				break;
				
			/////////////Local Storage/////////////
			case 2:
				// Both lists are read fresh from the config on every call and are written back
				// only on a successful toggle.
				List<String> toggledOff = plugin.getConfig().getStringList("Toggled Off");
				List<String> toggledOn = plugin.getConfig().getStringList("Toggled On");
				if (plugin.getConfig().getBoolean("Use Permissions")){
					if(sender.hasPermission("ToggleDeathScreen.toggle")) {
						if(cmd.getName().equalsIgnoreCase("tdon")) {
							// For example, Off [b] and On [a] become On [a, b] and Off [] when b
							// runs the command. The contains checks stop a name from being added
							// twice.
							if(!toggledOn.contains(name)) {
								toggledOn.add(name);
							}
							if(toggledOff.contains(name)) {
								toggledOff.remove(name);
							}
							sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen on!");
							//Update Config
							plugin.getConfig().set("Toggled On", toggledOn);
							plugin.getConfig().set("Toggled Off", toggledOff);
							// saveConfig writes both updated lists to the plugin's config file.
							plugin.saveConfig();
							return true;
						}
					}
					else {
						sender.sendMessage(ChatColor.RED + "You don't have permissions for this command!");
						return true;
					}
				}
				else {
					if(cmd.getName().equalsIgnoreCase("tdon")) {
						if(!toggledOn.contains(name)) {
							toggledOn.add(name);
						}
						if(toggledOff.contains(name)) {
							toggledOff.remove(name);
						}
						sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen on!");
						//Update Config
						plugin.getConfig().set("Toggled On", toggledOn);
						plugin.getConfig().set("Toggled Off", toggledOff);
						plugin.saveConfig();
						return true;
					}
					break;
				}
			}
		
		// This check runs only after the switch, so it applies just to senders that no branch
		// above returned for.
		if(!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This plugin is for players only!");
			return false;
		}
		
		return true;	
	}
}
