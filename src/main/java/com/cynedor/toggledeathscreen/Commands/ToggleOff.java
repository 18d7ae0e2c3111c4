/*
 * Handles the tdoff command by marking the sender's death screen as off. The value is kept either
 * in a MySQL table or in two name lists in the plugin config, chosen by the MySQL config flag. The
 * database path uses Main's shared static connection and statement: Main.getUser leaves Main.rs on
 * the sender's row, and an UPDATE sets toggled_on to 0 unless it already is 0. The optional Use
 * Permissions flag gates both paths behind ToggleDeathScreen.toggle.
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

public class ToggleOff implements CommandExecutor {

	/**
	 * Storage mode is recomputed on every call: 1 selects the MySQL path and 2 the config lists,
	 * and the switch below branches on it.
	 */
	int sqlon;
	private Main plugin;
	
	public ToggleOff(Main plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Returns true once a branch handles the command or rejects a missing permission. The Player
	 * check at the end is reached only when the command name does not match, the MySQL row is
	 * missing, or an SQL error occurs.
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
						// Main registers this command as tdOff, so the name is compared ignoring
						// case.
						if(cmd.getName().equalsIgnoreCase("tdoff")) {
							//Check if user is in database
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
								//If user is in DB then change value
								if(Main.getUser(name)) {
									// Main.getUser left Main.rs on the sender's row, so the column
									// must be read before Main.ps is closed, because closing the
									// statement also closes its result set.
									int onOrOff = Main.rs.getInt("toggled_on");
									Main.ps.close();
									// A stored 0 means off, so in that case the already-off
									// message is sent and no UPDATE runs.
									if(onOrOff == 0) {
										sender.sendMessage(ChatColor.GOLD + "You're death screen is already toggled off!");
										return true;
									}
									String sql = "UPDATE " + Main.TABLE + " SET toggled_on = 0 " + " WHERE username = ? ";
									Main.ps = Main.conn.prepareStatement(sql);
									Main.ps.setString(1, name);
									Main.ps.executeUpdate();
									Main.ps.close();
									sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen off!");
									return true;
								}
								else {
									// With no row for this name, break leaves the whole switch, so
									// nothing is written and control goes straight to the Player
									// check.
									break;
								}
							}
							catch(SQLException e) {
								// After this message, control falls through to the break that ends
								// the MySQL case.
								sender.sendMessage(ChatColor.RED + "Could not toggle your death screen off!");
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
					if(cmd.getName().equalsIgnoreCase("tdoff")) {
						//Check if user is in database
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
							//If user is in DB then change value
							if(Main.getUser(name)) {
								int onOrOff = Main.rs.getInt("toggled_on");
								Main.ps.close();
								if(onOrOff == 0) {
									sender.sendMessage(ChatColor.GOLD + "You're death screen is already toggled off!");
									return true;
								}
								String sql = "UPDATE " + Main.TABLE + " SET toggled_on = 0 " + " WHERE username = ? ";
								Main.ps = Main.conn.prepareStatement(sql);
								Main.ps.setString(1, name);
								Main.ps.executeUpdate();
								Main.ps.close();
								sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen off!");
								return true;
							}
							else {
								break;
							}
						}
						catch(SQLException e) {
							sender.sendMessage(ChatColor.RED + "Could not toggle your death screen off!");
							e.printStackTrace();
						}
					}
				}
				break;

			/////////////Local Storage/////////////
			case 2:
				// The lists are edited here and take effect only once they are set back into the
				// config and saved below.
				List<String> toggledOff = plugin.getConfig().getStringList("Toggled Off");
				List<String> toggledOn = plugin.getConfig().getStringList("Toggled On");
				//Permissions
				if (plugin.getConfig().getBoolean("Use Permissions")){
					if(sender.hasPermission("ToggleDeathScreen.toggle")) {
						if(cmd.getName().equalsIgnoreCase("tdoff")) {
							// The guarded add and remove keep each name in at most one list. For
							// example, On [a, b] and Off [] become On [a] and Off [b] when b runs
							// the command.
							if(!toggledOff.contains(name)) {
								toggledOff.add(name);
							}
							if(toggledOn.contains(name)) {
								toggledOn.remove(name);
							}
							sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen off!");
							//Update Config
							plugin.getConfig().set("Toggled On", toggledOn);
							plugin.getConfig().set("Toggled Off", toggledOff);
							plugin.saveConfig();
							return true;
						}
					}
					else {
						sender.sendMessage(ChatColor.RED + "You don't have permissions for this command!");
						return true;
					}
				}
				//No Permissions
				else {
					if(cmd.getName().equalsIgnoreCase("tdoff")) {
						if(!toggledOff.contains(name)) {
							toggledOff.add(name);
						}
						if(toggledOn.contains(name)) {
							toggledOn.remove(name);
						}
						sender.sendMessage(ChatColor.GOLD + "You have toggled your death screen off!");
						//Update Config
						plugin.getConfig().set("Toggled On", toggledOn);
						plugin.getConfig().set("Toggled Off", toggledOff);
						plugin.saveConfig();
						return true;
					}
					break;
				}
		}
		
		// In Bukkit, returning false also makes the server show the command's usage text.
		if(!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "This plugin is for players only!");
			return false;
		}
		
		return true;	
	}
}
