/*
 * Starts and stops the plug-in. On enable it writes the default config.yml if none exists, builds
 * the totem and economy managers, registers the death and protection listeners and the deathtotem
 * command, and then starts the totem manager. On disable it stops that manager. Listeners and the
 * command get the two shared managers through the getters on this instance.
 */
package com.dordara.emberDeathTotems;

import com.dordara.emberDeathTotems.command.DeathTotemCommand;
import com.dordara.emberDeathTotems.listener.PlayerDeathListener;
import com.dordara.emberDeathTotems.listener.TotemProtectionListener;
import com.dordara.emberDeathTotems.manager.DeathTotemManager;
import com.dordara.emberDeathTotems.manager.EconomyManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class EmberDeathTotems extends JavaPlugin {

    private DeathTotemManager totemManager;
    private EconomyManager economyManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        totemManager = new DeathTotemManager(this);
        economyManager = new EconomyManager(this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new TotemProtectionListener(this), this);
        getCommand("deathtotem").setExecutor(new DeathTotemCommand(this));
        totemManager.start();
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the manager was made.
        if (totemManager != null) {
            totemManager.stop();
        }
    }

    public DeathTotemManager getTotemManager() { return totemManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
}
