// Stand-in for Paper's ItemStack: a material and an amount; its bytes are "MATERIAL AMOUNT".
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    public byte[] serializeAsBytes() {
        return (type.name() + " " + amount).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] parts = new String(bytes, StandardCharsets.UTF_8).split(" ");
        return new ItemStack(Material.valueOf(parts[0]), Integer.parseInt(parts[1]));
    }

    /** Equal by material and amount, as the death event's copies of the inventory's stacks are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && item.type == type && item.amount == amount;
    }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return type + " x" + amount; }
}
