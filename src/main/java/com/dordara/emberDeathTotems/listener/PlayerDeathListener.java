package com.dordara.emberDeathTotems.listener;

import com.dordara.emberDeathTotems.EmberDeathTotems;
import com.dordara.emberDeathTotems.messaging.Messages;

import java.util.ArrayList;
import java.util.List;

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

        // Only what really leaves the player is stored: nothing the player keeps (keep-inventory,
        // keep-level), and no item that another plugin removed from the drops.
        List<ItemStack> drops = new ArrayList<>(event.getKeepInventory() ? List.of() : event.getDrops());
        int exp = event.getKeepLevel() ? 0 : player.getTotalExperience();

        // With nothing to store, no totem is made and the death proceeds normally.
        if (drops.isEmpty() && exp == 0) return;

        PlayerInventory inv = player.getInventory();
        // Each section is cloned, so the totem gets its own copies of the stacks rather than
        // references into the player's live inventory. The off-hand item is matched before the
        // extra section, which holds it again.
        ItemStack[] storage = cloneSection(inv.getStorageContents(), drops);
        ItemStack[] armor = cloneSection(inv.getArmorContents(), drops);
        ItemStack offhand = inv.getItemInOffHand() == null || !drops.remove(inv.getItemInOffHand()) ? null
                : inv.getItemInOffHand().clone();
        ItemStack[] extra = cloneSection(inv.getExtraContents(), drops);

        // Items and experience go into the totem instead of dropping
        event.getDrops().clear();
        event.setDroppedExp(0);

        plugin.getTotemManager().createTotem(
                player, player.getLocation(),
                storage, armor, extra, offhand, exp
        );
    }

    /**
     * A null section becomes an empty array, and null slots, or slots whose item is not among the
     * drops, stay null so slot positions still line up. Each matched drop is used up once.
     */
    private ItemStack[] cloneSection(ItemStack[] source, List<ItemStack> drops) {
        if (source == null) return new ItemStack[0];
        ItemStack[] out = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            out[i] = source[i] == null || !drops.remove(source[i]) ? null : source[i].clone();
        }
        return out;
    }

}
