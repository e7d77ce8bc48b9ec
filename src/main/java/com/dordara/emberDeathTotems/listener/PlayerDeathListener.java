package com.dordara.emberDeathTotems.listener;

import com.dordara.emberDeathTotems.EmberDeathTotems;
import com.dordara.emberDeathTotems.messaging.Messages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Moves a player's items and experience into a death totem instead of letting them drop, unless
 * the player has the bypass permission.
 */
public final class PlayerDeathListener implements Listener {

    private final EmberDeathTotems plugin;

    public PlayerDeathListener(EmberDeathTotems plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        // With keep-inventory on, the drops are cleared too, so the items are not both kept and
        // dropped on the ground.
        if (player.hasPermission("emberdeathtotems.bypass")) {
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
            Messages.send(player, plugin, "bypass-keep-items");
            return;
        }

        // With nothing to store, no totem is made and the death proceeds normally.
        if (event.getDrops().isEmpty() && player.getTotalExperience() == 0) return;

        PlayerInventory inv = player.getInventory();
        // Each section is cloned, so the totem gets its own copies of the stacks rather than
        // references into the player's live inventory.
        ItemStack[] storage = cloneSection(inv.getStorageContents());
        ItemStack[] armor = cloneSection(inv.getArmorContents());
        ItemStack[] extra = cloneSection(inv.getExtraContents());
        ItemStack offhand = inv.getItemInOffHand() == null ? null
                : inv.getItemInOffHand().clone();
        int exp = player.getTotalExperience();

        // Items and experience go into the totem instead of dropping
        event.getDrops().clear();
        event.setDroppedExp(0);

        plugin.getTotemManager().createTotem(
                player, player.getLocation(),
                storage, armor, extra, offhand, exp
        );
    }

    /**
     * A null section becomes an empty array, and null slots stay null so slot positions still line
     * up.
     */
    private ItemStack[] cloneSection(ItemStack[] source) {
        if (source == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            out[i] = source[i] == null ? null : source[i].clone();
        }
        return out;
    }

}
