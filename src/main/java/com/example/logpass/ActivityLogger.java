package com.example.logpass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Appends one line per join, quit, chat message and command to activity.log, so admins can see who
 * did what under which account.
 */
public class ActivityLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JavaPlugin plugin;
    private final File file;

    public ActivityLogger(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    public void logStats(Player player, String account, String event) {
        write("STATS", player.getName() + " (" + player.getUniqueId() + ")", account, event);
    }

    public void logChat(String playerName, String account, String message) {
        write("CHAT", playerName, account, message);
    }

    public void logCommand(String playerName, String account, String command) {
        write("COMMAND", playerName, account, command);
    }

    /**
     * Synchronized, since chat is logged from its own thread. A null account is written as "-".
     */
    private synchronized void write(String kind, String player, String account, String text) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + kind + " " + player + " "
                + (account != null ? account : "-") + ": " + text + System.lineSeparator();
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            writer.write(line);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not write to activity.log", e);
        }
    }
}
