// Stand-in for Paper's Player: an inventory, experience, permissions and a place; what the player
// reads, hears and sees as boss bars is printed as "[name] ...".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final boolean op;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private final List<BossBar> bossBars = new ArrayList<>();
    private int totalExperience;

    /** The id follows from the name, as on a server in offline mode, so it is the same after a restart. */
    public Player(String name, boolean op, Set<String> permissions) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.permissions = permissions;
    }

    @Override
    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int exp) { this.totalExperience = exp; }
    public void giveExp(int amount) { totalExperience += amount; }
    public boolean isOnline() { return true; }
    public List<BossBar> getBossBars() { return bossBars; }

    /** Given on the player's own line, else the plugin.yml default: true, or op for operators. */
    @Override
    public boolean hasPermission(String permission) {
        String fallback = Bukkit.getServer().getPermissionDefaults().getOrDefault(permission, "op");
        return permissions.contains(permission) || fallback.equals("true") || fallback.equals("op") && op;
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        Bukkit.getServer().print("[" + name + "] hears " + sound);
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        Bukkit.getServer().print("[" + name + "] boss bar shown");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            Bukkit.getServer().print("[" + name + "] boss bar hidden");
        }
    }
}
