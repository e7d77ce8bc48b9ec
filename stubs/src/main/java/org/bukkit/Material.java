// Stand-in for Paper's Material: the few materials the stand-in server's players carry.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false), STONE(true), DIRT(true), MOSSY_STONE_BRICK_WALL(true), DIAMOND(false), DIAMOND_SWORD(false),
    DIAMOND_HELMET(false), DIAMOND_CHESTPLATE(false), DIAMOND_LEGGINGS(false), DIAMOND_BOOTS(false), SHIELD(false);

    private final boolean block;

    Material(boolean block) { this.block = block; }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    /**
     * Gives block data even for non-block materials such as DIAMOND; Paper throws for those.
     */
    public BlockData createBlockData() { return () -> this; }
}
