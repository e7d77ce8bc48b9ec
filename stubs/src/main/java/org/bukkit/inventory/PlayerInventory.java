// Stand-in for Paper's PlayerInventory: 36 storage slots, 4 armor slots (boots first) and the
// off-hand, which is also the one extra slot. An empty slot is null; an empty off-hand reads as AIR.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public ItemStack[] getStorageContents() { return storage.clone(); }
    public ItemStack[] getArmorContents() { return armor.clone(); }
    public void setArmorContents(ItemStack[] items) { armor = Arrays.copyOf(items, 4); }
    public ItemStack[] getExtraContents() { return new ItemStack[] { offHand }; }
    public ItemStack getItemInOffHand() { return offHand != null ? offHand : new ItemStack(Material.AIR, 0); }
    public void setItemInOffHand(ItemStack item) { offHand = item == null || item.getType().isAir() ? null : item; }

    /** Each item takes the first empty storage slot; those that find none come back, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = Arrays.asList(storage).indexOf(null);
            if (slot < 0) {
                leftover.put(i, items[i]);
            } else {
                storage[slot] = items[i];
            }
        }
        return leftover;
    }

    public void clear() {
        Arrays.fill(storage, null);
        armor = new ItemStack[4];
        offHand = null;
    }
}
