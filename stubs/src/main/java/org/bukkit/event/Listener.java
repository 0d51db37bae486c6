// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.event;

public interface Listener {
}
