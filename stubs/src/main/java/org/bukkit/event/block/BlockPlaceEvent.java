// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class BlockPlaceEvent extends PlayerEvent {

    public BlockPlaceEvent(Player player) {
        super(player);
    }
}
