// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.inventory;

public record ItemStack(String type, int amount) {

    @Override
    public String toString() {
        return amount + " " + type;
    }
}
