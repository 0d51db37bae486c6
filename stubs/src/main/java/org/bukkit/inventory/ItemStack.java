// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.inventory;

/** An item kind, such as "diamond", and how many. */
public record ItemStack(String type, int amount) {

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
