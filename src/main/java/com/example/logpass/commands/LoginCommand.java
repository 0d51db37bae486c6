/*
 * Runs the login command for players. It turns away the console, a wrong argument count and a
 * second login, then checks the password through DataManager, records the session, and restores
 * the account's saved state and permissions. Each branch returns true, so Bukkit never adds the
 * command's usage text, and every error goes back as a message instead.
 */
package com.example.logpass.commands;

import com.example.logpass.LogPass;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Implements /login <username> <password>: binds the player to the account and restores its saved
 * state and permissions.
 */
public class LoginCommand implements CommandExecutor {
    private final LogPass plugin;

    public LoginCommand(LogPass plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can log in.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length != 2) {
            player.sendMessage(Component.text("Usage: /login <username> <password>"));
            return true;
        }
        if (plugin.isLoggedIn(player.getUniqueId())) {
            player.sendMessage(Component.text("You are already logged in."));
            return true;
        }
        String username = args[0];
        // One message for an unknown account and a wrong password, so names can't be probed.
        if (!plugin.getDataManager().checkPassword(username, args[1])) {
            player.sendMessage(Component.text("Incorrect username or password."));
            return true;
        }
        // The session keeps the name as typed, while DataManager lowercases it for the lookup, so
        // /login STEVE matches account steve but binds the spelling "STEVE".
        plugin.login(player.getUniqueId(), username);
        plugin.getPlayerDataManager().load(username, player);
        plugin.getPermissionLink().apply(player, username);
        player.sendMessage(Component.text("Logged in as " + username + "."));
        return true;
    }
}
