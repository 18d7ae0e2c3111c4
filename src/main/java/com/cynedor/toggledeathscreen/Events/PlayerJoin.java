/*
 * On each join, this registers a first-time player with the default toggle state from "Default
 * On", which PlayerDeath reads later. A player already present is left unchanged, so a choice
 * saved earlier is never overwritten. "MySQL" selects the store for each event: a row in
 * Main.TABLE checked through Main.getUser before any insert, or membership in the "Toggled On" and
 * "Toggled Off" config lists.
 */
package com.cynedor.toggledeathscreen.Events;

import com.cynedor.toggledeathscreen.Main;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoin implements Listener {

    /**
     * Same meaning as in PlayerDeath: 1 means the database path and 2 means the config-list path.
     */
    int sqlon;
    private Main plugin;

    public PlayerJoin(Main pl) {
        plugin = pl;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) throws SQLException {


        String n = e.getPlayer().getName();


        if(this.plugin.getConfig().getBoolean("MySQL") == true){
            sqlon = 1;
        }else{
            sqlon = 2;
        }
        switch (sqlon){
            case 1:
                // The two branches differ only in the toggled_on literal inserted: '1' when
                // "Default On" is true and '0' otherwise.
                if(this.plugin.getConfig().getBoolean("Default On")){
                    // When Main.getUser(n) is true, Main.ps is closed and the handler returns
                    // without inserting.
                    if(Main.getUser(n)){
                        Main.ps.close();
                        return;
                    }else{
                        // The table name is concatenated into the SQL, while the username is bound
                        // as parameter 1.
                        String sql = "INSERT INTO `" + Main.TABLE + "` (`username`, `toggled_on`) VALUES (?, '1')";
                        Main.ps = Main.conn.prepareStatement(sql);
                        Main.ps.setString(1, n);
                        Main.ps.executeUpdate();
                        Main.ps.close();
                    }
                }else{
                    if(Main.getUser(n)){
                        Main.ps.close();
                        return;
                    }else{
                        String sql = "INSERT INTO `" + Main.TABLE + "` (`username`, `toggled_on`) VALUES (?, '0')";
                        Main.ps = Main.conn.prepareStatement(sql);
                        Main.ps.setString(1, n);
                        Main.ps.executeUpdate();
                        Main.ps.close();
                    }
                }
                break;

            case 2:
                List<String> toggledOff = this.plugin.getConfig().getStringList("Toggled Off");
                List<String> toggledOn = this.plugin.getConfig().getStringList("Toggled On");

                if (this.plugin.getConfig().getBoolean("Default On")) {

                    // A name is added only if it is in neither list. For example, with "Default
                    // On" true, a player already in "Toggled Off" stays there.
                    if (!toggledOn.contains(n) && !toggledOff.contains(n)) {
                        toggledOn.add(n);
                        // Both keys are written back, so each is present in the saved config even
                        // if it was missing before.
                        this.plugin.getConfig().set("Toggled On", toggledOn);
                        this.plugin.getConfig().set("Toggled Off", toggledOff);
                        // The file is saved once for each newly registered player.
                        this.plugin.saveConfig();
                    }

                }else{
                    if (!toggledOn.contains(n) && !toggledOff.contains(n)) {
                        // Names added here are the ones PlayerDeath respawns automatically.
                        toggledOff.add(n);
                        this.plugin.getConfig().set("Toggled On", toggledOn);
                        this.plugin.getConfig().set("Toggled Off", toggledOff);
                        this.plugin.saveConfig();
                    }
                }
                break;
        }

    }
}
