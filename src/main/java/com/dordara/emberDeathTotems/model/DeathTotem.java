/*
 * Holds one totem's death data, which never changes: the owner, the location, the item sections,
 * the experience, and three epoch-millisecond timestamps. The timestamps drive the walk-back
 * window and expiry, and the time checks read System.currentTimeMillis() on each call, so their
 * results change as time passes. It also holds runtime references that are set after construction:
 * the two display entities, which the protection listener matches by UUID, the boss bar, and a
 * flag for whether the owner has left the radius.
 */
package com.dordara.emberDeathTotems.model;

import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Location;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/**
 * Holds all state for one active death totem.
 */
public final class DeathTotem {

    private final UUID ownerId;
    private final String ownerName;
    /** Handed out only as a clone. */
    private final Location location;

    /**
     * The arrays are stored as given and returned without copying, so a caller that writes into
     * one changes the totem's contents.
     */
    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final ItemStack[] extra;
    private final ItemStack offhand;
    private final int experience;

    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() by the checks below.
     */
    private final long createdAt;
    private final long expiresAt;
    private final long walkbackUntil;

    // --- live entity references ---
    private transient BlockDisplay blockDisplay;
    private transient TextDisplay textDisplay;

    // --- walk-back state ---
    private transient boolean ownerHasLeftRadius;
    private transient BossBar bossBar;

    /**
     * walkbackUntil comes before expiresAt here, unlike the field order; since both are long,
     * swapping them at a call site still compiles.
     */
    public DeathTotem(UUID ownerId,
                      String ownerName,
                      Location location,
                      ItemStack[] contents,
                      ItemStack[] armor,
                      ItemStack[] extra,
                      ItemStack offhand,
                      int experience,
                      long createdAt,
                      long walkbackUntil,
                      long expiresAt) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.location = location;
        this.contents = contents;
        this.armor = armor;
        this.extra = extra;
        this.offhand = offhand;
        this.experience = experience;
        this.createdAt = createdAt;
        this.walkbackUntil = walkbackUntil;
        this.expiresAt = expiresAt;
    }

    public UUID getOwnerId() { return ownerId; }
    public String getOwnerName() { return ownerName; }
    public Location getLocation() { return location.clone(); }

    public ItemStack[] getContents() { return contents; }
    public ItemStack[] getArmor() { return armor; }
    public ItemStack[] getExtra() { return extra; }
    public ItemStack getOffhand() { return offhand; }
    public int getExperience() { return experience; }

    public long getCreatedAt() { return createdAt; }
    public long getWalkbackUntil() { return walkbackUntil; }
    public long getExpiresAt() { return expiresAt; }

    public boolean isWalkbackActive() {
        // Strict less-than, so the boundary instant counts as over: with walkbackUntil at 1000,
        // the window is active at 999 and inactive at 1000.
        return System.currentTimeMillis() < walkbackUntil;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public long secondsRemaining() {
        // Integer division truncates toward zero before the clamp: 2,500 ms left gives 2, and 999
        // ms gives 0 even though isExpired is still false; past expiry, -1,500 ms gives -1, which
        // becomes 0.
        return Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
    }

    public long walkbackSecondsRemaining() {
        return Math.max(0L, (walkbackUntil - System.currentTimeMillis()) / 1000L);
    }

    public BlockDisplay getBlockDisplay() { return blockDisplay; }
    public void setBlockDisplay(BlockDisplay blockDisplay) { this.blockDisplay = blockDisplay; }

    public TextDisplay getTextDisplay() { return textDisplay; }
    public void setTextDisplay(TextDisplay textDisplay) { this.textDisplay = textDisplay; }

    public boolean hasOwnerLeftRadius() { return ownerHasLeftRadius; }
    public void setOwnerHasLeftRadius(boolean ownerHasLeftRadius) { this.ownerHasLeftRadius = ownerHasLeftRadius; }

    public BossBar getBossBar() { return bossBar; }
    public void setBossBar(BossBar bossBar) { this.bossBar = bossBar; }

    /** Total lifetime in millis, at least 1. */
    public long totalLifetimeMillis() {
        // A totem created and expiring at 5,000 gives 1 rather than 0, and so does an expiresAt
        // that comes before createdAt, so a caller can divide by this value.
        return Math.max(1L, expiresAt - createdAt);
    }
}
