// Stand-in of the Paper server API for running LogPass here.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    /**
     * Final with no setter, unlike Paper, whose message(Component) lets listeners replace it.
     */
    private final Component message;
    private ChatRenderer renderer = (source, displayName, message, viewer)
            -> Component.text("<").append(displayName).append(Component.text("> ")).append(message);

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }
}
