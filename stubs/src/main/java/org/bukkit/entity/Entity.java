// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.entity;

public interface Entity {
}
