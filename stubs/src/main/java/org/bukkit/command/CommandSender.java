// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {

    @Override
    void sendMessage(Component message);

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    boolean hasPermission(String node);

    String getName();
}
