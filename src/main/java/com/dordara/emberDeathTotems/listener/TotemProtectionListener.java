/*
 * Cancels damage to death-totem display entities and, when enabled in config, blocks right-clicks
 * on them by players other than the owner. Each event's entity is looked up by UUID against the
 * block and text display of every totem the totem manager holds. Damage from any cause is
 * cancelled, and a player who hits a totem directly is sent the "totem-protected" message naming
 * the owner. Interaction is allowed only for the owner or, when admin bypass is on, holders of the
 * admin permission.
 */
package com.dordara.emberDeathTotems.listener;

import com.dordara.emberDeathTotems.EmberDeathTotems;
import com.dordara.emberDeathTotems.messaging.Messages;
import com.dordara.emberDeathTotems.model.DeathTotem;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public final class TotemProtectionListener implements Listener {

    private final EmberDeathTotems plugin;

    public TotemProtectionListener(EmberDeathTotems plugin) {
        this.plugin = plugin;
    }

    /**
     * Compares UUIDs rather than object identity, so a different Entity object for the same
     * display still matches; a null totem or a display that is not set counts as no match.
     */
    private boolean isTotemEntity(Entity entity, DeathTotem totem) {
        if (totem == null) return false;
        if (totem.getBlockDisplay() != null
                && entity.getUniqueId().equals(totem.getBlockDisplay().getUniqueId())) {
            return true;
        }
        if (totem.getTextDisplay() != null
                && entity.getUniqueId().equals(totem.getTextDisplay().getUniqueId())) {
            return true;
        }
        return false;
    }

    /**
     * Scans every totem in order and returns the first one whose display is the entity, or null;
     * this scan runs on every damage and interact event, so its cost grows with the number of
     * active totems.
     */
    private DeathTotem findTotemForEntity(Entity entity) {
        for (DeathTotem totem : plugin.getTotemManager().getTotems()) {
            if (isTotemEntity(entity, totem)) return totem;
        }
        return null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Entities that are not totem displays leave the event untouched; for a totem display,
        // damage from any cause is cancelled.
        if (findTotemForEntity(event.getEntity()) == null) return;
        event.setCancelled(true);
    }

    // Runs before onEntityDamage, which also gets this event and, cancelling it first, would
    // skip this handler and its message.
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityDamageByPlayer(EntityDamageByEntityEvent event) {
        DeathTotem totem = findTotemForEntity(event.getEntity());
        if (totem == null) return;
        event.setCancelled(true);
        // Only a direct player damager is notified; when an arrow hits, the damager is the
        // projectile, so the damage is cancelled but no message is sent.
        if (event.getDamager() instanceof Player player) {
            notifyProtected(player, totem);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        // A missing key reads as true, so interaction protection stays on unless it is turned off
        // in config.
        if (!plugin.getConfig().getBoolean("protection.prevent-other-player-interact", true)) return;
        DeathTotem totem = findTotemForEntity(event.getRightClicked());
        if (totem == null) return;
        if (canInteract(event.getPlayer(), totem)) return;
        event.setCancelled(true);
        notifyProtected(event.getPlayer(), totem);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractAt(PlayerInteractAtEntityEvent event) {
        // Same rule as onInteract, applied to the click variant that carries a position on the
        // entity.
        if (!plugin.getConfig().getBoolean("protection.prevent-other-player-interact", true)) return;
        DeathTotem totem = findTotemForEntity(event.getRightClicked());
        if (totem == null) return;
        if (canInteract(event.getPlayer(), totem)) return;
        event.setCancelled(true);
        notifyProtected(event.getPlayer(), totem);
    }

    /**
     * The owner is matched by UUID; admin bypass needs both the config flag, which defaults to
     * true, and the permission.
     */
    private boolean canInteract(Player player, DeathTotem totem) {
        if (player.getUniqueId().equals(totem.getOwnerId())) return true;
        if (plugin.getConfig().getBoolean("protection.admin-bypass", true)
                && player.hasPermission("emberdeathtotems.admin")) return true;
        return false;
    }

    private void notifyProtected(Player player, DeathTotem totem) {
        // The placeholder uses the owner name stored in the totem when it was built, not the
        // player's current name.
        Messages.send(player, plugin, "totem-protected",
                Messages.placeholder("player", totem.getOwnerName()));
    }
}
