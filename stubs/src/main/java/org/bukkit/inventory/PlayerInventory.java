// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * Contents cover only the 36 main slots here, while Bukkit's also include armor and off hand.
 */
public class PlayerInventory extends Inventory {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;

    public PlayerInventory() {
        super(36);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        armor = Arrays.copyOf(items, 4);
    }

    public ItemStack getItemInOffHand() {
        return offHand;
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }
}
