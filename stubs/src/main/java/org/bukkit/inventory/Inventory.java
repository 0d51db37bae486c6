// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * Oversized setContents arrays are cut off here, while Bukkit throws.
 */
public class Inventory {
    private final ItemStack[] contents;

    public Inventory(int size) {
        contents = new ItemStack[size];
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    public void setContents(ItemStack[] items) {
        clear();
        System.arraycopy(items, 0, contents, 0, Math.min(items.length, contents.length));
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
