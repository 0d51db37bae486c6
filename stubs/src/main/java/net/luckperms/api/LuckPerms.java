// Stand-in of the LuckPerms API for running LogPass here.
package net.luckperms.api;

import java.util.UUID;

import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.types.PermissionNode;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Unlike the real API, where LuckPerms is an interface, this class also runs /lp, handling only
 * permission set.
 */
public class LuckPerms implements CommandExecutor {
    private final UserManager userManager = new UserManager();

    public UserManager getUserManager() {
        return userManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 6 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("permission")
                || !args[3].equalsIgnoreCase("set") || !args[5].matches("(?i)true|false")) {
            return false;
        }
        UUID uuid = UUID.fromString(args[1]);
        boolean value = Boolean.parseBoolean(args[5]);
        userManager.loadUser(uuid).join().data().add(PermissionNode.builder(args[4]).value(value).build());
        sender.sendMessage("Set " + args[4] + " to " + value + " for user " + uuid + ".");
        return true;
    }
}
