/*
 * On each player death, this forces an immediate respawn when the player has the death screen
 * toggled off, so the screen is skipped. The config flag "MySQL" picks the source: a row in
 * Main.TABLE keyed by username with a toggled_on column, or the "Toggled Off" string list in the
 * config. The database path uses the shared static Main.conn, Main.ps and Main.rs. The respawn
 * itself is scheduled with runTask, so it runs on a later server tick rather than inside the event
 * call.
 */
package com.cynedor.toggledeathscreen.Events;

import com.cynedor.toggledeathscreen.Main;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerDeath implements Listener {

    /**
     * Set on every event from the config: 1 selects the database path and 2 selects the
     * config-list path.
     */
    int sqlon;
    private Main plugin;

    public PlayerDeath(Main pl) {
        plugin = pl;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) throws SQLException {
        final Player p = e.getEntity();
        final String pn = p.getName();
        final boolean on;

        if (this.plugin.getConfig().getBoolean("MySQL") == true) {
            sqlon = 1;
        } else {
            sqlon = 2;
        }

        switch (sqlon) {
            case 1:
                String sql = "SELECT * FROM " + Main.TABLE + " WHERE username = ?";
                Main.ps = Main.conn.prepareStatement(sql);
                Main.ps.setString(1, pn);
                Main.rs = Main.ps.executeQuery();
                // With no row for this username no task is scheduled, so the normal death screen
                // stays.
                if (Main.rs.next()) {
                    int onOrOff = Main.rs.getInt("toggled_on");
                    // Only a stored 1 counts as on; any other value, e.g. 0, leads to a respawn.
                    if (onOrOff == 1) {
                        on = true;
                    } else {
                        on = false;
                    }
                    // The on value is final so the anonymous runnable can capture it.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (!on) {
                                p.spigot().respawn();
                            }
                        }
                    }.runTask(plugin);
                }
                Main.ps.close();
                break;

            case 2:
                // Membership is checked inside run(), using the list as read at death time.
                final List<String> toggledOff = this.plugin.getConfig().getStringList("Toggled Off");
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (toggledOff.contains(p.getName())) {
                            p.spigot().respawn();
                        }
                    }
                }.runTask(plugin);
                break;
        }
    }
}
