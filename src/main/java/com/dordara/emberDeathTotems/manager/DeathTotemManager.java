/*
 * Keeps at most one death totem per player UUID. A totem is a non-persistent block display and a
 * text hologram at the death spot, holding the saved items, experience and timers. start points at
 * totems.yml, loads saved totems and schedules a tick about once a second; stop cancels it, saves,
 * and removes displays and boss bars. The tick expires totems, refreshes or respawns holograms,
 * updates online owners' boss bars, and restores items free when an owner leaves the walk-back
 * radius and comes back in time. recover restores on demand and may charge through the plugin's
 * economy manager, while discardTotem deletes a totem and rewrites the file.
 */
package com.dordara.emberDeathTotems.manager;

import com.dordara.emberDeathTotems.EmberDeathTotems;
import com.dordara.emberDeathTotems.messaging.Messages;
import com.dordara.emberDeathTotems.model.DeathTotem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class DeathTotemManager {
    private static final MiniMessage miniMessage = MiniMessage.miniMessage();

    private final EmberDeathTotems plugin;

    /**
     * Keyed by owner UUID. The tick removes entries through its entry-set iterator while other
     * methods remove by key; ConcurrentHashMap iterators tolerate changes made during iteration
     * without throwing.
     */
    private final Map<UUID, DeathTotem> totems = new ConcurrentHashMap<>();

    /**
     * Null until start schedules the tick; stop checks for that before cancelling.
     */
    private BukkitTask task;

    /**
     * Null until start sets it, so save and load do nothing if called before start.
     */
    private File dataFile;

    public DeathTotemManager(EmberDeathTotems plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // The data file must be set before load, because load returns at once while it is null.
        this.dataFile = new File(plugin.getDataFolder(), "totems.yml");
        load();
        startTicking();
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
        // Saving happens before cleanup. save reads only map entries and never the display
        // entities, and the map itself is not cleared here.
        save();
        for (DeathTotem totem : totems.values()) {
            removeDisplays(totem);
            hideBossBar(totem);
        }
    }

    public Collection<DeathTotem> getTotems() {
        // A read-only view backed by the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(totems.values());
    }

    public DeathTotem getTotem(UUID owner) {
        // Returns null when the owner has no active totem.
        return totems.get(owner);
    }

    /**
     * Creates (or replaces) a player's death totem at the given location.
     */
    public DeathTotem createTotem(Player player, Location deathLocation, ItemStack[] contents, ItemStack[] armor,
                                  ItemStack[] extra, ItemStack offhand, int experience) {
        // A player only ever has one totem - drop any previous one first.
        DeathTotem existing = totems.get(player.getUniqueId());
        // The old totem's displays and boss bar are removed first, because once its map entry is
        // gone nothing else holds references to them.
        if (existing != null) {
            removeDisplays(existing);
            hideBossBar(existing);
            totems.remove(player.getUniqueId());
        }

        Location where = safeSpawnLocation(deathLocation);
        long now = System.currentTimeMillis();
        // The windows are configured in seconds and stored as epoch millis. With the defaults and
        // creation time T, walk-back ends at T + 300000 and expiry at T + 600000.
        long walkbackSeconds = plugin.getConfig().getLong("recovery.walkback-seconds", 300L);
        long expireSeconds = plugin.getConfig().getLong("recovery.expire-seconds", 600L);

        DeathTotem totem = new DeathTotem(
                player.getUniqueId(), player.getName(), where,
                contents, armor, extra, offhand, experience,
                now, now + (walkbackSeconds * 1000L), now + (expireSeconds * 1000L));

        // Displays are attached to the totem before it is put in the map, so the tick's first look
        // finds a live text display and only refreshes it.
        spawnDisplays(totem);
        totems.put(player.getUniqueId(), totem);
        playSpawnSound(player, where);

        // The cost is formatted with String.valueOf on a double, so the default shows as "500.0".
        Map<String, String> placeholders = Messages.placeholders(
                "x", String.valueOf(where.getBlockX()),
                "y", String.valueOf(where.getBlockY()),
                "z", String.valueOf(where.getBlockZ()),
                "world", where.getWorld() != null ? where.getWorld().getName() : "world",
                "cost", String.valueOf(plugin.getConfig().getDouble("recovery.cost", 500.0)),
                "currency", plugin.getConfig().getString("recovery.currency-symbol", "$"),
                "walkback", String.valueOf(walkbackSeconds),
                "expire", String.valueOf(expireSeconds));
        Messages.send(player, plugin, "totem-spawned", placeholders);
        Messages.send(player, plugin, "totem-spawn-tip", placeholders);

        return totem;
    }

    // Keep totems above the world's minimum height.

    private Location safeSpawnLocation(Location deathLocation) {
        Location spawn = deathLocation.clone();
        World world = spawn.getWorld();
        if (world == null) {
            return spawn;
        }
        // Deaths at or near the bottom of the world are lifted. With a minimum height of -64, a
        // death at y = -70 is below -63, so the totem moves to y = -62.
        if (spawn.getY() < world.getMinHeight() + 1) {
            spawn.setY(world.getMinHeight() + 2);
        }
        // Center the totem on its block, standing upright.
        spawn.setX(spawn.getBlockX() + 0.5D);
        spawn.setZ(spawn.getBlockZ() + 0.5D);
        spawn.setPitch(0f);
        spawn.setYaw(0f);
        return spawn;
    }

    // ---------------------------------------------------------------- displays

    private void spawnDisplays(DeathTotem totem) {
        World world = totem.getLocation().getWorld();
        // With no world nothing is spawned, and the totem's display references stay as they were.
        if (world == null) {
            return;
        }
        // parseMaterial falls back to the default whenever the configured name is unknown or is
        // not a block, so only a block material reaches createBlockData.
        BlockData blockData = parseMaterial(plugin.getConfig().getString("totem.block-material", "MOSSY_STONE_BRICK_WALL"),
                Material.MOSSY_STONE_BRICK_WALL).createBlockData();

        float size = 1.0f;
        Location blockLoc = totem.getLocation().clone();
        // A block display draws its block from the corner at its origin. Shifting by half the size
        // in x and z centers the cube on the totem: a totem at 10.5, 64, -3.5 puts the display at
        // 10.0, 64, -4.0.
        blockLoc.add(-0.5d * size, 0.0d, -0.5d * size);

        // The displays are not persistent: they go with their chunk when it unloads, and the tick
        // spawns them again once it is loaded, so old ones never come back beside new ones.
        BlockDisplay blockDisplay = world.spawn(blockLoc, BlockDisplay.class, display -> {
            display.setBlock(blockData);
            display.setPersistent(false);
            display.setBillboard(Display.Billboard.FIXED);
            // A uniform scale of size with zero-angle rotations, so the block renders at full size
            // and unrotated.
            display.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f(0, 0, 1, 0),
                    new Vector3f(size, size, size),
                    new AxisAngle4f(0, 0, 1, 0)));
            if (plugin.getConfig().getBoolean("totem.glow", true)) {
                display.setGlowing(true);
                // parseColor returns null for text that is not valid hex; the glow override is
                // then skipped and the display keeps its default glow color.
                Color color = parseColor(plugin.getConfig().getString("totem.glow-color", "#FF6A00"));
                if (color != null) {
                    display.setGlowColorOverride(color);
                }
            }
        });

        // The hologram sits this many blocks above the totem base, 1.6 by default.
        double hologramOffset = plugin.getConfig().getDouble("totem.hologram-y-offset", 1.6d);
        Location textLoc = totem.getLocation().clone().add(0.0d, hologramOffset, 0.0d);

        TextDisplay textDisplay = world.spawn(textLoc, TextDisplay.class, display -> {
            display.setPersistent(false);
            // CENTER billboarding turns the text toward each viewer, and see-through keeps it
            // visible behind blocks.
            display.setBillboard(Display.Billboard.CENTER);
            display.setSeeThrough(true);
            display.setShadowed(true);
            display.setAlignment(TextDisplay.TextAlignment.CENTER);
            display.setLineWidth(400);
            display.setDefaultBackground(false);
            // A translucent black background with alpha 80 out of 255 replaces the default
            // background.
            display.setBackgroundColor(Color.fromARGB(80, 0, 0, 0));
            display.text(buildHologramText(totem));
        });

        // The tick checks the text display's liveness to decide whether both displays need
        // respawning.
        totem.setBlockDisplay(blockDisplay);
        totem.setTextDisplay(textDisplay);
    }

    private Component buildHologramText(DeathTotem totem) {
        Location loc = totem.getLocation();
        // Both countdowns are read once, so the lines drawn on one refresh agree with each other.
        long secondsLeft = totem.secondsRemaining();
        long walkbackLeft = totem.walkbackSecondsRemaining();

        String headerFormat = plugin.getConfig().getString("totem.hologram-header",
                "<gradient:#9A9A9A:#FFD27A><bold>Here lies %player%</bold></gradient>");
        // The owner name is substituted into the MiniMessage source text before parsing.
        String header = headerFormat.replace("%player%", totem.getOwnerName());

        String coords = "<gray>" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ()
                + " <dark_gray>(<white>" + (loc.getWorld() != null ? loc.getWorld().getName() : "world") + "</white>)</dark_gray></gray>";

        String timers;
        // During walk-back both timers are shown, otherwise only expiry. With 75 s of walk-back
        // and 375 s of life left, the line reads "Walk back: 1m 15s | Expires: 6m 15s".
        if (walkbackLeft > 0) {
            timers = "<#FF6A00>Walk back: <white>" + formatDuration(walkbackLeft) + "</white>"
                    + " <dark_gray>|</dark_gray> <gold>Expires: <white>" + formatDuration(secondsLeft) + "</white>";
        } else {
            timers = "<red>Expires in <white>" + formatDuration(secondsLeft) + "</white>";
        }

        String full = header + "\n" + coords + "\n" + timers;
        // The three lines are joined with newlines and parsed in a single deserialize call.
        return miniMessage.deserialize(full);
    }

    private String formatDuration(long totalSeconds) {
        // Example: 125 gives "2m 5s" and 45 gives "45s". The minutes part is dropped below one
        // minute, so 0 gives "0s".
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return (minutes > 0 ? minutes + "m " : "") + seconds + "s";
    }

    private void removeDisplays(DeathTotem totem) {
        // Only live entities are removed. The references stay on the totem, and the tick treats a
        // dead text display as a reason to respawn.
        if (totem.getBlockDisplay() != null && !totem.getBlockDisplay().isDead()) {
            totem.getBlockDisplay().remove();
        }
        if (totem.getTextDisplay() != null && !totem.getTextDisplay().isDead()) {
            totem.getTextDisplay().remove();
        }
    }

    // ---------------------------------------------------------------- ticking

    private void startTicking() {
        // Both the first delay and the period are 20 ticks, about one second at the normal 20
        // ticks per second.
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    private void tick() {
        if (totems.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, DeathTotem>> iterator = totems.entrySet().iterator();
        while (iterator.hasNext()) {
            DeathTotem totem = iterator.next().getValue();

            // An expired totem's items are not given back. expireTotem only cleans up and
            // notifies, and the entry is dropped through the iterator.
            if (totem.isExpired()) {
                expireTotem(totem);
                iterator.remove();
                continue;
            }

            // Keep the hologram fresh and respawn displays after chunk reloads.
            if (totem.getTextDisplay() != null && !totem.getTextDisplay().isDead()) {
                // The text is rebuilt on every tick so both countdowns update once a second.
                totem.getTextDisplay().text(buildHologramText(totem));
            } else if (totem.getLocation().isChunkLoaded()) {
                // Both displays are replaced when the text display is missing or dead, but only
                // while the totem's chunk is loaded; the check does not load it.
                removeDisplays(totem);
                spawnDisplays(totem);
            }

            if (plugin.getConfig().getBoolean("totem.ambient-particles", true)) {
                // The config is read on every tick, so toggling particles takes effect without a
                // restart.
                spawnAmbientParticles(totem);
            }

            // Bukkit.getPlayer returns null for an owner who is offline. updateBossBar handles
            // that case, and the walk-back check below skips it.
            Player owner = Bukkit.getPlayer(totem.getOwnerId());
            updateBossBar(totem, owner);

            // Walk-back takes two stages: the owner must first be seen beyond the radius, which
            // sets the flag, and then be seen within it while walk-back is still active. Standing
            // at the totem the whole time never triggers it.
            if (owner != null && owner.isOnline() && totem.isWalkbackActive()
                    && owner.getWorld().equals(totem.getLocation().getWorld())) {
                double radius = plugin.getConfig().getDouble("recovery.walkback-radius", 3.0d);
                double dist2 = owner.getLocation().distanceSquared(totem.getLocation());
                // Squared distances avoid a square root. With radius 3 the limit is 9, so at 4
                // blocks (16) the flag is set, and at 2 blocks (4) after leaving the items are
                // restored.
                if (dist2 > (radius * radius)) {
                    totem.setOwnerHasLeftRadius(true);
                } else if (totem.hasOwnerLeftRadius()) {
                    // The owner walked back into the radius - restore without charging.
                    restoreContents(owner, totem, true, true);
                    // restoreContents does not touch the map, so the entry is removed here;
                    // totems.yml is only updated on the next save.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Shows the owner a bossbar pointing at their totem: distance, compass
     * direction, and time remaining (or which world it's in).
     */
    private void updateBossBar(DeathTotem totem, Player owner) {
        if (!plugin.getConfig().getBoolean("indicator.bossbar.enabled", true)) {
            // With the indicator disabled, an existing bar is hidden from the owner, but the totem
            // keeps its reference to it.
            if (totem.getBossBar() != null && owner != null) {
                owner.hideBossBar(totem.getBossBar());
            }
            return;
        }
        // An offline owner's bar is dropped, so a new one is shown to them when they join again.
        if (owner == null || !owner.isOnline()) {
            totem.setBossBar(null);
            return;
        }

        BossBar bossBar = totem.getBossBar();
        // The bar is created and shown once, on the first tick the owner is online with no bar.
        // Later ticks only update its name and progress.
        if (bossBar == null) {
            // Unknown or missing color and style names fall back to RED and PROGRESS.
            BossBar.Color color = parseBossBarColor(plugin.getConfig().getString("indicator.bossbar.color", "RED"));
            BossBar.Overlay overlay = parseBossBarOverlay(plugin.getConfig().getString("indicator.bossbar.style", "PROGRESS"));
            bossBar = BossBar.bossBar(Component.empty(), 1.0f, color, overlay);
            totem.setBossBar(bossBar);
            owner.showBossBar(bossBar);
        }

        Location loc = totem.getLocation();
        // When the worlds differ, distance is -1 and direction is empty. Location.distance rejects
        // locations in different worlds, so it is only called when sameWorld is true.
        boolean sameWorld = owner.getWorld().equals(loc.getWorld());
        String configKey = sameWorld ? "indicator.bossbar.title-same-world" : "indicator.bossbar.title-other-world";
        String format = plugin.getConfig().getString(configKey,
                sameWorld
                        ? "<#FF6A00>Your Ember Death Totem <gray>- <white>%distance%b %direction%</white> <dark_gray>(<red>%time%</red>)</dark_gray>"
                        : "<#FF6A00>Your Ember Death Totem <gray>- <white>in %world%</white> <dark_gray>(<red>%time%</red>)</dark_gray>");

        int distance = sameWorld ? (int) Math.round(owner.getLocation().distance(loc)) : -1;
        String direction = sameWorld ? compassDirection(owner.getLocation(), loc) : "";
        // Every placeholder is replaced in whichever format was chosen, before MiniMessage
        // parsing.
        String title = format
                .replace("%distance%", String.valueOf(distance))
                .replace("%direction%", direction)
                .replace("%world%", loc.getWorld() != null ? loc.getWorld().getName() : "world")
                .replace("%time%", formatDuration(totem.secondsRemaining()))
                .replace("%walkback%", formatDuration(totem.walkbackSecondsRemaining()))
                .replace("%player%", totem.getOwnerName());

        bossBar.name(miniMessage.deserialize(title));

        // Remaining time over total lifetime. With a 600000 ms lifetime and 150000 ms left the bar
        // is at 0.25, and the result is clamped to the 0 to 1 range a boss bar's progress takes.
        float progress = (float) (totem.getExpiresAt() - System.currentTimeMillis()) / totem.totalLifetimeMillis();
        bossBar.progress(Math.max(0.0f, Math.min(1.0f, progress)));
    }

    /**
     * Compass direction from {@code from} to {@code to}, looking toward the
     * totem - e.g. "N" means the totem is due north of the player.
     */
    private String compassDirection(Location from, Location to) {
        // Example: a totem 10 blocks toward negative z gives dx 0 and dz -10. atan2 yields -180
        // degrees, which normalizes to 180, sector 4, "N". A totem 10 blocks toward positive x
        // yields -90, then 270, sector 6, "E".
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Within half a block on both axes there is no useful direction, so a dot is returned.
        if (Math.abs(dx) < 0.5D && Math.abs(dz) < 0.5D) {
            return "\u00b7"; // basically on top of it
        }
        // atan2 with x/z swapped maps onto the 0 deg = south, 90 deg = west convention.
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        // Moves atan2's -180 to 180 output into 0 to 360.
        angle = (angle + 360.0D) % 360.0D;
        String[] names = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};
        // Rounds to the nearest 45 degree sector. The modulo folds the top sector back onto "S":
        // 350 degrees rounds to 8, which becomes 0.
        return names[(int) Math.round(angle / 45.0D) % names.length];
    }

    private BossBar.Color parseBossBarColor(String raw) {
        if (raw == null) {
            return BossBar.Color.RED;
        }
        try {
            // Enum valueOf is case-sensitive, hence the upper-casing; an unknown name throws and
            // falls back to RED.
            return BossBar.Color.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return BossBar.Color.RED;
        }
    }

    private BossBar.Overlay parseBossBarOverlay(String raw) {
        if (raw == null) {
            return BossBar.Overlay.PROGRESS;
        }
        try {
            return BossBar.Overlay.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return BossBar.Overlay.PROGRESS;
        }
    }

    private void hideBossBar(DeathTotem totem) {
        BossBar bossBar = totem.getBossBar();
        if (bossBar == null) {
            return;
        }
        Player owner = Bukkit.getPlayer(totem.getOwnerId());
        // The bar is hidden only from an owner who is online, but the reference is cleared either
        // way.
        if (owner != null && owner.isOnline()) {
            owner.hideBossBar(bossBar);
        }
        totem.setBossBar(null);
    }

    private void spawnAmbientParticles(DeathTotem totem) {
        World world = totem.getLocation().getWorld();
        if (world == null) {
            return;
        }
        Particle particle = parseParticle(plugin.getConfig().getString("totem.ambient-particle", "FLAME"), Particle.FLAME);
        Location center = totem.getLocation().clone().add(0.0d, 0.5d, 0.0d);
        // Six particles spread 0.3 by 0.4 by 0.3 around a point half a block above the base.
        world.spawnParticle(particle, center, 6, 0.3d, 0.4d, 0.3d, 0.01d);
    }

    // ---------------------------------------------------------------- recovery

    /**
     * Attempts to recover a player's items from their totem. Charges the
     * configured economy cost when it is above zero.
     *
     * @return true if the recovery succeeded
     */
    public boolean recover(Player player) {
        // Checks run in order: totem exists, proximity if required, then economy. Any failure
        // returns before anything is restored, and no money is taken before the withdraw call.
        DeathTotem totem = totems.get(player.getUniqueId());
        if (totem == null) {
            Messages.send(player, plugin, "no-totem");
            return false;
        }

        // Optionally require the player to actually be at the totem to recover.
        if (!plugin.getConfig().getBoolean("recovery.restore-anywhere", true)) {
            // The required distance is at least 4 blocks even if the radius is smaller. With
            // radius 3 the limit is 16 squared, so a player 5 blocks away (25) is refused.
            double radius = plugin.getConfig().getDouble("recovery.walkback-radius", 3.0d);
            if (!player.getWorld().equals(totem.getLocation().getWorld())
                    || player.getLocation().distanceSquared(totem.getLocation()) > (Math.max(radius, 4.0d) * Math.max(radius, 4.0d))) {
                Messages.send(player, plugin, "not-near-totem");
                return false;
            }
        }

        double cost = plugin.getConfig().getDouble("recovery.cost", 500.0d);
        boolean paid = false;
        // A cost of zero or less skips the economy entirely and leaves paid false, which selects
        // the restore-free message.
        if (cost > 0.0) {
            if (!plugin.getEconomyManager().isAvailable()) {
                Messages.send(player, plugin, "economy-missing");
                return false;
            }
            if (!plugin.getEconomyManager().has(player, cost)) {
                Messages.send(player, plugin, "not-enough-money", Messages.placeholders("cost", String.valueOf(cost),
                        "currency", plugin.getConfig().getString("recovery.currency-symbol", "$")));
                return false;
            }
            // has can pass while withdraw still fails, and both cases send the same
            // not-enough-money message.
            if (!plugin.getEconomyManager().withdraw(player, cost)) {
                Messages.send(player, plugin, "not-enough-money", Messages.placeholders("cost", String.valueOf(cost),
                        "currency", plugin.getConfig().getString("recovery.currency-symbol", "$")));
                return false;
            }
            paid = true;
        }

        // The totem is restored before being removed. Unlike discardTotem, the file is not
        // rewritten here.
        restoreContents(player, totem, false, paid);
        totems.remove(player.getUniqueId());
        return true;
    }

    /**
     * Discards an owner's totem outright - nothing is restored, nothing is
     * charged.
     *
     * @return true if the owner had a totem to destroy
     */
    public boolean discardTotem(UUID owner) {
        // Removing first means the tick no longer sees this totem while it is cleaned up.
        DeathTotem totem = totems.remove(owner);
        if (totem == null) {
            return false;
        }
        removeDisplays(totem);
        hideBossBar(totem);
        // Rewrite totems.yml so the discarded totem is not loaded again.
        save();
        return true;
    }

    private void restoreContents(Player player, DeathTotem totem, boolean walkback, boolean paid) {
        // Displays, boss bar and effects are handled here, but removing the map entry is left to
        // the caller.
        removeDisplays(totem);
        hideBossBar(totem);
        playRetrievalEffects(totem);

        PlayerInventory inventory = player.getInventory();
        // When this is false, leftovers that do not fit are neither dropped nor kept on the totem.
        boolean dropOverflow = plugin.getConfig().getBoolean("recovery.drop-overflow-on-recovery", true);

        // Main contents go in first. Armor and off-hand items that can't take their own slot
        // compete for the space that is left. The extra section is the off-hand slot itself, so it
        // is not given back a second time.
        giveItems(player, inventory, totem.getContents(), dropOverflow);

        // Armor - put back into the empty armor slots; pieces whose slot is taken
        // go to the inventory instead of swapping out gear the player is now wearing.
        ItemStack[] savedArmor = totem.getArmor();
        if (savedArmor != null) {
            // The slot array is edited locally and written back once with setArmorContents after
            // the loop.
            ItemStack[] currentArmor = inventory.getArmorContents();
            // Bounded by both lengths, so a saved array of a different size cannot index past
            // either one.
            for (int i = 0; i < savedArmor.length && i < currentArmor.length; i++) {
                ItemStack savedPiece = savedArmor[i];
                if (savedPiece == null) {
                    continue;
                }
                if (currentArmor[i] == null || currentArmor[i].getType().isAir()) {
                    currentArmor[i] = savedPiece;
                } else {
                    giveItems(player, inventory, new ItemStack[] { savedPiece }, dropOverflow);
                }
            }
            inventory.setArmorContents(currentArmor);
        }

        // Off-hand - same idea: only reclaim the slot if it's free.
        ItemStack savedOffhand = totem.getOffhand();
        if (savedOffhand != null && !savedOffhand.getType().isAir()) {
            ItemStack currentOffhand = inventory.getItemInOffHand();
            // Bukkit reports an empty off-hand as an AIR stack, which is why the type is checked
            // rather than null.
            if (currentOffhand.getType().isAir()) {
                inventory.setItemInOffHand(savedOffhand);
            } else {
                giveItems(player, inventory, new ItemStack[] { savedOffhand }, dropOverflow);
            }
        }

        // Experience is given back as points through giveExp, and only when the stored amount is
        // positive.
        if (plugin.getConfig().getBoolean("recovery.restore-experience", true) && totem.getExperience() > 0) {
            player.giveExp(totem.getExperience());
        }

        // The cost placeholder is read from the config again, so it shows the current setting. The
        // walk-back message wins over the paid one.
        Map<String, String> placeholders = Messages.placeholders("cost", String.valueOf(plugin.getConfig().getDouble("recovery.cost", 500.0D)),
                "currency", plugin.getConfig().getString("recovery.currency-symbol", "$"));
        if (walkback) {
            Messages.send(player, plugin, "walkback-success", placeholders);
        } else if (paid) {
            Messages.send(player, plugin, "restore-success", placeholders);
        } else {
            Messages.send(player, plugin, "restore-free", placeholders);
        }
    }

    private void giveItems(Player player, PlayerInventory inventory, ItemStack[] items, boolean dropOverflow) {
        if (items == null) {
            return;
        }
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // addItem returns the stacks that did not fit, keyed by their position in the argument
            // array; an empty map means everything was placed.
            Map<Integer, ItemStack> leftover = inventory.addItem(item);
            if (!leftover.isEmpty() && dropOverflow) {
                for (ItemStack overflow : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), overflow);
                }
            }
        }
    }

    private void expireTotem(DeathTotem totem) {
        // The caller removes the map entry; this method only cleans up, plays the effect and
        // notifies.
        removeDisplays(totem);
        hideBossBar(totem);

        World world = totem.getLocation().getWorld();
        if (world != null) {
            Particle particle = parseParticle(plugin.getConfig().getString("effects.expire-particle", "SMOKE"), Particle.SMOKE);
            Location center = totem.getLocation().clone().add(0.0d, 0.5d, 0.0d);
            // Forty smoke particles, a denser burst than the ambient effect.
            world.spawnParticle(particle, center, 40, 0.4d, 0.6d, 0.4d, 0.03d);
        }

        Player owner = Bukkit.getPlayer(totem.getOwnerId());
        // Only an owner who is online is told; an offline owner gets no message later.
        if (owner != null && owner.isOnline()) {
            Messages.send(owner, plugin, "totem-expired");
            Messages.send(owner, plugin, "totem-expired-tip");
        }
    }

    private void playRetrievalEffects(DeathTotem totem) {
        World world = totem.getLocation().getWorld();
        if (world == null) {
            return;
        }
        Particle primary = parseParticle(plugin.getConfig().getString("effects.retrieval-particle", "FLAME"), Particle.FLAME);
        Particle secondary = parseParticle(plugin.getConfig().getString("effects.retrieval-secondary-particle", "LARGE_SMOKE"), Particle.LARGE_SMOKE);
        Location center = totem.getLocation().clone().add(0.0d, 0.5d, 0.0d);

        world.spawnParticle(primary, center, 60, 0.5d, 0.8d, 0.5d, 0.04d);
        world.spawnParticle(secondary, center, 25, 0.4d, 0.6d, 0.4d, 0.02d);

        Sound sound = parseSound(plugin.getConfig().getString("effects.retrieval-sound", "BLOCK_FIRE_EXTINGUISH"), Sound.BLOCK_FIRE_EXTINGUISH);
        float volume = (float) plugin.getConfig().getDouble("effects.retrieval-sound-volume", 1.0d);
        float pitch = (float) plugin.getConfig().getDouble("effects.retrieval-sound-pitch", 1.2d);
        // Played at the totem, so nearby players hear it too.
        world.playSound(center, sound, SoundCategory.MASTER, volume, pitch);
    }

    private void playSpawnSound(Player player, Location location) {
        Sound sound = parseSound(plugin.getConfig().getString("effects.spawn-sound", "ITEM_TOTEM_USE"), Sound.ITEM_TOTEM_USE);
        float volume = (float) plugin.getConfig().getDouble("effects.spawn-sound-volume", 0.6d);
        float pitch = (float) plugin.getConfig().getDouble("effects.spawn-sound-pitch", 0.8d);
        // Sent only to the dying player, though positioned at the totem.
        player.playSound(location, sound, SoundCategory.MASTER, volume, pitch);
    }

    // ---------------------------------------------------------------- persistence

    /**
     * Persists every active totem to totems.yml so they survive restarts.
     */
    public void save() {
        if (dataFile == null) {
            return;
        }
        YamlConfiguration config = new YamlConfiguration();
        // Entries are renumbered from 0 on every save. The keys are only positions, and load
        // identifies the owner by owner-id.
        int index = 0;
        for (DeathTotem totem : totems.values()) {
            String base = "totems." + index++;
            config.set(base + ".owner-id", totem.getOwnerId().toString());
            config.set(base + ".owner-name", totem.getOwnerName());
            Location loc = totem.getLocation();
            // A null world removes the key in a Bukkit configuration, and load then skips that
            // entry.
            config.set(base + ".world", loc.getWorld() != null ? loc.getWorld().getName() : null);
            config.set(base + ".x", loc.getX());
            config.set(base + ".y", loc.getY());
            config.set(base + ".z", loc.getZ());
            config.set(base + ".created-at", totem.getCreatedAt());
            config.set(base + ".walkback-until", totem.getWalkbackUntil());
            config.set(base + ".expires-at", totem.getExpiresAt());
            config.set(base + ".experience", totem.getExperience());
            // Empty slots become empty strings so slot positions survive: [sword, null, apple] is
            // saved as three strings and loaded back with a null in the middle.
            config.set(base + ".contents", serializeItems(totem.getContents()));
            config.set(base + ".armor", serializeItems(totem.getArmor()));
            config.set(base + ".extra", serializeItems(totem.getExtra()));
            config.set(base + ".offhand", encodeItem(totem.getOffhand()));
        }
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            // The whole file is rewritten, and write failures are only logged.
            config.save(dataFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save totems.yml: " + ex.getMessage());
        }
    }

    /**
     * Restores any persisted, unexpired totems, spawning their displays. Totems
     * whose world is not loaded are skipped.
     */
    public void load() {
        if (dataFile == null || !dataFile.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = config.getConfigurationSection("totems");
        if (section == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The try sits inside the loop, so one malformed entry is logged and skipped without
        // stopping the rest.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            try {
                // A missing owner-id passes null to UUID.fromString, which throws and is caught
                // below.
                UUID ownerId = UUID.fromString(entry.getString("owner-id"));
                String ownerName = entry.getString("owner-name", "Unknown");
                String worldName = entry.getString("world");
                World world = worldName != null ? Bukkit.getWorld(worldName) : null;
                if (world == null) {
                    plugin.getLogger().warning("Skipping totem for " + ownerName + " — world '" + worldName + "' not loaded.");
                    continue;
                }
                Location loc = new Location(world, entry.getDouble("x"), entry.getDouble("y"), entry.getDouble("z"));
                // Missing timestamps default to now. A missing expires-at therefore equals now and
                // is skipped by the check below.
                long createdAt = entry.getLong("created-at", now);
                long walkbackUntil = entry.getLong("walkback-until", now);
                long expiresAt = entry.getLong("expires-at", now);
                if (expiresAt <= now) {
                    continue; // expired while the server was offline - just let it go
                }

                DeathTotem totem = new DeathTotem(ownerId, ownerName, loc,
                        deserializeItems(entry.getStringList("contents")),
                        deserializeItems(entry.getStringList("armor")),
                        deserializeItems(entry.getStringList("extra")),
                        decodeItem(entry.getString("offhand")),
                        entry.getInt("experience", 0),
                        createdAt, walkbackUntil, expiresAt);
                // Each loaded totem gets new displays, since the old ones were not persistent.
                spawnDisplays(totem);
                totems.put(ownerId, totem);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load a totem entry: " + ex.getMessage());
            }
        }
        // Reports the size of the whole map, not just the entries read in this call.
        plugin.getLogger().info("Loaded " + totems.size() + " active Ember Death Totem(s).");
    }

    private List<String> serializeItems(ItemStack[] items) {
        if (items == null) {
            // A null array is saved as an empty list and comes back as an empty array, not null.
            return Collections.emptyList();
        }
        List<String> encoded = new ArrayList<>(items.length);
        for (ItemStack item : items) {
            encoded.add(encodeItem(item));
        }
        return encoded;
    }

    private String encodeItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "";
        }
        try {
            // serializeAsBytes returns the item as a byte array, which is Base64-encoded to store
            // as a YAML string. Any failure yields an empty string, so that slot loads back as
            // null.
            return Base64.getEncoder().encodeToString(item.serializeAsBytes());
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Failed to encode item: " + throwable.getMessage());
            return "";
        }
    }

    private ItemStack[] deserializeItems(List<String> encoded) {
        if (encoded == null || encoded.isEmpty()) {
            // Missing or empty lists load as an empty array, which giveItems and the armor loop
            // simply skip.
            return new ItemStack[0];
        }
        ItemStack[] items = new ItemStack[encoded.size()];
        for (int i = 0; i < encoded.size(); i++) {
            items[i] = decodeItem(encoded.get(i));
        }
        return items;
    }

    private ItemStack decodeItem(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // Text that is not valid Base64 makes decode throw, which is caught, and the slot
            // loads as null.
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Failed to decode item: " + throwable.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- parsing helpers

    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null) {
            return fallback;
        }
        // matchMaterial resolves the name, but a material that is not a block still falls back.
        Material material = Material.matchMaterial(raw);
        return material != null && material.isBlock() ? material : fallback;
    }

    private Particle parseParticle(String raw, Particle fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            // Upper-cased for the case-sensitive enum lookup; unknown names fall back.
            return Particle.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private Sound parseSound(String raw, Sound fallback) {
        if (raw == null) {
            return fallback;
        }
        // Accept minecraft:block.fire.extinguish and BLOCK_FIRE_EXTINGUISH alike.
        String normalized = raw.toLowerCase().replace('_', '.');
        NamespacedKey key = NamespacedKey.fromString(raw.contains(":") ? raw.toLowerCase() : "minecraft:" + normalized);
        if (key != null) {
            // An invalid key gives null from fromString, and an unregistered one gives null from
            // the registry; either way the fallback is used.
            Sound sound = Registry.SOUNDS.get(key);
            if (sound != null) {
                return sound;
            }
        }
        return fallback;
    }

    private Color parseColor(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // "#FF6A00" parses to 0xFF6A00, giving red 255, green 106 and blue 0. Values beyond
            // six digits either lose their high bits to the masks or overflow int and return null.
            int rgb = Integer.parseInt(raw.startsWith("#") ? raw.substring(1) : raw, 16);
            return Color.fromRGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
