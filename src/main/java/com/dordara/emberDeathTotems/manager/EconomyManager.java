package com.dordara.emberDeathTotems.manager;

import com.dordara.emberDeathTotems.EmberDeathTotems;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Charges players through Vault's Economy service.
 */
public final class EconomyManager {

    private final EmberDeathTotems plugin;

    public EconomyManager(EmberDeathTotems plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on each use, so an economy plug-in that registers after this one enables is still
     * found. Null without Vault or without an economy plug-in.
     */
    private Economy economy() {
        try {
            RegisteredServiceProvider<Economy> registration =
                    plugin.getServer().getServicesManager().getRegistration(Economy.class);
            return registration != null ? registration.getProvider() : null;
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }

    public boolean isAvailable() {
        return economy() != null;
    }

    public boolean has(Player player, double amount) {
        return economy().has(player, amount);
    }

    public boolean withdraw(Player player, double amount) {
        return economy().withdrawPlayer(player, amount).transactionSuccess();
    }
}
