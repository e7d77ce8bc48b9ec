/*
 * Handles the arguments of /deathtotem. recover passes a player to the totem manager's recover.
 * discard finds the named owner among the manager's totems and discards that totem by owner id.
 * Anything else sends the usage message. Every reply goes through Messages by config key. Every
 * path returns true, so Bukkit never prints the plugin.yml usage line for this command.
 */
package com.dordara.emberDeathTotems.command;

import com.dordara.emberDeathTotems.EmberDeathTotems;
import com.dordara.emberDeathTotems.messaging.Messages;
import com.dordara.emberDeathTotems.model.DeathTotem;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /deathtotem recover buys back the sender's own totem; /deathtotem discard &lt;player&gt; removes a
 * player's totem for admins.
 */
public final class DeathTotemCommand implements CommandExecutor {

    private final EmberDeathTotems plugin;

    public DeathTotemCommand(EmberDeathTotems plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Subcommand names match ignoring case, but the argument count must be exact: "recover
        // now" has two arguments, fails this check and fails the discard check too, so it gets the
        // usage reply.
        if (args.length == 1 && args[0].equalsIgnoreCase("recover")) {
            if (sender instanceof Player player) {
                plugin.getTotemManager().recover(player);
            } else {
                Messages.send(sender, plugin, "players-only");
            }
            return true;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("discard")) {
            if (!sender.hasPermission("emberdeathtotems.admin")) {
                Messages.send(sender, plugin, "no-permission");
                return true;
            }
            // Matched by name among the totems, so the owner may be offline.
            for (DeathTotem totem : plugin.getTotemManager().getTotems()) {
                // Names compare ignoring case, and the first match wins and ends the command; the
                // reply uses the stored owner name, not the casing that was typed.
                if (totem.getOwnerName().equalsIgnoreCase(args[1])) {
                    plugin.getTotemManager().discardTotem(totem.getOwnerId());
                    Messages.send(sender, plugin, "totem-discarded", Messages.placeholder("player", totem.getOwnerName()));
                    return true;
                }
            }
            Messages.send(sender, plugin, "no-totem-other", Messages.placeholder("player", args[1]));
            return true;
        }
        Messages.send(sender, plugin, "usage");
        return true;
    }
}
