/*
 * Routes every /pass subcommand typed by a player or the console to one private handler, which
 * checks permission and argument count, validates the account, and then acts through the plugin's
 * data, spawn and permission managers. Admin subcommands require logpass.admin, while change and
 * the password form of delete work on the account bound to the sender's UUID after the current
 * password is verified. Permission edits go through the plugin's native manager only when
 * LuckPerms is not in use, and each edit is re-applied to online players logged into that account.
 * All password writes pass through the shared minimum-length check first.
 */
package com.example.logpass.commands;

import com.example.logpass.LogPass;
import com.example.logpass.PermissionLink;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Implements /pass subcommands: create, reset, delete, change, setspawn, uuid, op, perm.
 * Subcommand names are case-insensitive.
 */
public class PassCommand implements CommandExecutor {
    /**
     * The only state held here; every account, session, spawn and permission operation goes
     * through this plugin's getters, so handlers share no state of their own.
     */
    private final LogPass plugin;

    public PassCommand(LogPass plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(Component.text(
                    "Usage: /pass <create|reset|delete|change|setspawn|uuid|op|perm> ..."));
            return true;
        }
        // Only the subcommand word is lowercased; the whole args array goes to each handler, so
        // handlers read their own arguments from index 1 onward. Every path returns true, so
        // Bukkit never prints the plugin.yml usage text and each handler sends its own usage
        // message.
        switch (args[0].toLowerCase()) {
            case "create":   return handleCreate(sender, args);
            case "reset":    return handleReset(sender, args);
            case "delete":   return handleDelete(sender, args);
            case "change":   return handleChange(sender, args);
            case "setspawn": return handleSetSpawn(sender, args);
            case "uuid":     return handleUuid(sender, args);
            case "op":       return handleOp(sender, args);
            case "perm":     return handlePerm(sender, args);
            default:
                sender.sendMessage(Component.text(
                        "Usage: /pass <create|reset|delete|change|setspawn|uuid|op|perm> ..."));
                return true;
        }
    }

    // /pass op <username> <true|false> — admin-only. If LuckPerms is installed, op is
    // managed there via `logpass.op` on the account's UUID, so this refuses and points
    // the admin at /lp instead.
    private boolean handleOp(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to set OP status."));
            return true;
        }
        // Demands exactly three arguments and a literal true or false in any case, because
        // Boolean.parseBoolean would quietly turn a typo like "yes" into false.
        if (args.length != 3 || (!args[2].equalsIgnoreCase("true") && !args[2].equalsIgnoreCase("false"))) {
            sender.sendMessage(Component.text("Usage: /pass op <username> <true|false>"));
            return true;
        }
        String username = args[1];
        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username + "\"."));
            return true;
        }
        boolean op = Boolean.parseBoolean(args[2]);
        // The account must exist before this branch is reached, so an unknown name gets "No
        // account" whether or not LuckPerms is present.
        if (plugin.getPermissionLink().isUsingLuckPerms()) {
            sender.sendMessage(Component.text("LuckPerms is installed - manage this with /lp user "
                    + PermissionLink.accountUuid(username) + " permission set logpass.op " + op + " instead."));
            return true;
        }
        // The refresh runs after the store update so that apply reads the new op flag.
        plugin.getPermissionLink().getNativeManager().setOp(username, op);
        refreshIfOnline(username);
        sender.sendMessage(Component.text(
                "Account \"" + username + "\" is now " + (op ? "OP." : "not OP.")));
        return true;
    }

    // /pass perm <add|remove|list> <username> [node] — admin-only. Manages an
    // account's extra permission nodes. Only for servers without LuckPerms; if
    // LuckPerms is installed it owns permissions and this refuses, pointing the
    // admin at /lp instead (and /pass uuid gives them the UUID to use there).
    private boolean handlePerm(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to manage account permissions."));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /pass perm <add|remove|list> <username> [node]"));
            return true;
        }
        // Only the action word is lowercased; the username is passed on exactly as typed.
        String action = args[1].toLowerCase();
        String username = args[2];
        if (plugin.getPermissionLink().isUsingLuckPerms()) {
            sender.sendMessage(Component.text("LuckPerms is installed - manage permissions with /lp user "
                    + PermissionLink.accountUuid(username) + " permission set <node> true|false instead."));
            return true;
        }
        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username + "\"."));
            return true;
        }
        switch (action) {
            case "add": {
                // add and remove need exactly four arguments, while list never checks the count,
                // so extra words after a list username are ignored.
                if (args.length != 4) {
                    sender.sendMessage(Component.text("Usage: /pass perm add <username> <node>"));
                    return true;
                }
                String node = args[3];
                // A false result means the node was already present; the refresh below still runs
                // either way.
                boolean added = plugin.getPermissionLink().getNativeManager().addPermission(username, node);
                refreshIfOnline(username);
                sender.sendMessage(Component.text(added
                        ? "Added \"" + node + "\" to \"" + username + "\"."
                        : "\"" + username + "\" already has \"" + node + "\"."));
                return true;
            }
            case "remove": {
                if (args.length != 4) {
                    sender.sendMessage(Component.text("Usage: /pass perm remove <username> <node>"));
                    return true;
                }
                String node = args[3];
                boolean removed = plugin.getPermissionLink().getNativeManager().removePermission(username, node);
                refreshIfOnline(username);
                sender.sendMessage(Component.text(removed
                        ? "Removed \"" + node + "\" from \"" + username + "\"."
                        : "\"" + username + "\" doesn't have \"" + node + "\"."));
                return true;
            }
            case "list": {
                // The result is used straight away with isEmpty, so the native manager is expected
                // to return an empty list, not null, for an account with no nodes.
                List<String> nodes = plugin.getPermissionLink().getNativeManager().getPermissions(username);
                sender.sendMessage(Component.text(nodes.isEmpty()
                        ? "\"" + username + "\" has no extra permission nodes."
                        : "\"" + username + "\" permissions: " + String.join(", ", nodes)));
                return true;
            }
            default:
                sender.sendMessage(Component.text("Usage: /pass perm <add|remove|list> <username> [node]"));
                return true;
        }
    }

    // After changing an account's permissions/op status, re-apply it to any online
    // player logged into that account so the change takes effect immediately.
    private void refreshIfOnline(String username) {
        // Checks every online player, so if several players are bound to the same account, each
        // one is refreshed. A player who is not logged in has a null binding, and
        // equalsIgnoreCase(null) is false, so they are skipped. The name match ignores case, so
        // "Bob" refreshes a player bound to "bob".
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            String bound = plugin.getAccount(online.getUniqueId());
            if (username.equalsIgnoreCase(bound)) {
                plugin.getPermissionLink().apply(online, bound);
            }
        }
    }

    // /pass uuid <username> — admin-only. Prints the account-UUID the plugin uses as
    // the LuckPerms subject for that account.
    private boolean handleUuid(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to look up account UUIDs."));
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage(Component.text("Usage: /pass uuid <username>"));
            return true;
        }
        String username = args[1];
        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username + "\"."));
            return true;
        }
        // The existence check above applies in both branches, so without LuckPerms an unknown name
        // still gets "No account" rather than the hint.
        if (plugin.getPermissionLink().isUsingLuckPerms()) {
            sender.sendMessage(Component.text("LuckPerms UUID for \"" + username + "\": "
                    + PermissionLink.accountUuid(username)
                    + " - use /lp user <uuid> permission set <node> true|false to manage its permissions."));
        } else {
            sender.sendMessage(Component.text("LuckPerms isn't installed, so this UUID isn't needed - use /pass op and /pass perm instead."));
        }
        return true;
    }

    // Sets the join spawn to the sender's current location. Only a player has a
    // location to capture.
    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to set the spawn."));
            return true;
        }
        // The console and other non-player senders have no location, so only a Player gets past
        // this check. The player's current location is handed straight to the spawn manager.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            plugin.getSpawnManager().setSpawn(player.getLocation());
            player.sendMessage(Component.text("Join spawn set to your current location."));
            return true;
        }
        sender.sendMessage("Only players can set the spawn - stand where you want it and run this command.");
        return true;
    }

    /**
     * /pass create <username> <password>. This is admin-only and refuses names that already exist,
     * so it never overwrites a password.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to create accounts."));
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage(Component.text("Usage: /pass create <username> <password>"));
            return true;
        }
        String username = args[1];
        String password = args[2];
        if (plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("An account named \"" + username
                    + "\" already exists."));
            return true;
        }
        // Runs after the existence check, so a duplicate name is reported even when the password
        // is also too short.
        if (!passesMinLength(sender, password)) {
            return true;
        }
        // The name was just confirmed absent, so this setPassword call creates the account; the
        // same call is used to overwrite in reset and change.
        plugin.getDataManager().setPassword(username, password);
        if (plugin.getPermissionLink().isUsingLuckPerms()) {
            sender.sendMessage(Component.text("Account \"" + username + "\" created. "
                    + "LuckPerms UUID: " + PermissionLink.accountUuid(username)));
        } else {
            sender.sendMessage(Component.text("Account \"" + username + "\" created. "
                    + "Use /pass op and /pass perm to manage its permissions."));
        }
        return true;
    }

    /**
     * /pass reset <username> <newPassword>. This is admin-only and, unlike create, requires the
     * account to exist, so setPassword here only ever overwrites.
     */
    private boolean handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission("logpass.admin")) {
            sender.sendMessage(Component.text("You do not have permission to reset passwords."));
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage(Component.text("Usage: /pass reset <username> <newPassword>"));
            return true;
        }
        String username = args[1];
        String password = args[2];
        if (!plugin.getDataManager().accountExists(username)) {
            sender.sendMessage(Component.text("No account named \"" + username
                    + "\". Use /pass create instead."));
            return true;
        }
        if (!passesMinLength(sender, password)) {
            return true;
        }
        plugin.getDataManager().setPassword(username, password);
        sender.sendMessage(Component.text("Password for \"" + username + "\" has been reset."));
        return true;
    }

    /**
     * Dual-role delete:
     * - /pass delete <username> — admin deletes a named account (requires logpass.admin).
     * - /pass delete <password> — a player deletes their own account by proving they
     *   know its password (so an admin is not required). The account bound to the
     *   player's UUID, not one named by the command, is what gets deleted.
     * If the sender has logpass.admin, we always treat this as the named-account form.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (args.length != 2) {
            sender.sendMessage(Component.text(
                    "Usage: /pass delete <username>  (admin)  or  /pass delete <password>  "
                            + "(delete your own account)"));
            return true;
        }
        // The mode is chosen only by permission, not by what the argument looks like. An admin who
        // types their own password has it treated as an account name.
        if (sender.hasPermission("logpass.admin")) {
            String username = args[1];
            // The boolean result doubles as the existence check, and the cleanup below runs only
            // after a successful delete.
            if (!plugin.getDataManager().deleteAccount(username)) {
                sender.sendMessage(Component.text("No account named \"" + username + "\"."));
                return true;
            }
            // Clears any sessions logged into the account, then the account's player data and its
            // native permission data. The native data is removed even when LuckPerms is in use,
            // since nothing checks for it here.
            plugin.logoutAccount(username);
            plugin.getPlayerDataManager().delete(username);
            plugin.getPermissionLink().getNativeManager().delete(username);
            sender.sendMessage(Component.text("Account \"" + username + "\" deleted."));
            return true;
        }
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // A null binding means the player is not logged in, so there is no account whose
            // password could be checked.
            String account = plugin.getAccount(player.getUniqueId());
            if (account == null) {
                player.sendMessage(Component.text("You must be logged in to delete your account."));
                return true;
            }
            String password = args[1];
            if (!plugin.getDataManager().checkPassword(account, password)) {
                player.sendMessage(Component.text("Incorrect password."));
                return true;
            }
            // The result is not checked because the account came from the player's live binding
            // and its password was just verified. The cleanup order matches the admin path.
            plugin.getDataManager().deleteAccount(account);
            plugin.logoutAccount(account);
            plugin.getPlayerDataManager().delete(account);
            plugin.getPermissionLink().getNativeManager().delete(account);
            player.sendMessage(Component.text("Your account \"" + account + "\" has been deleted."));
            return true;
        }
        // Reached only by non-player senders without logpass.admin, which have no UUID binding to
        // delete.
        sender.sendMessage("Only players can delete their own account.");
        return true;
    }

    /**
     * /pass change <oldPassword> <newPassword>. It works only on the account the player is logged
     * into, never on a named one.
     */
    private boolean handleChange(CommandSender sender, String[] args) {
        // Checked before the argument count, so the console gets this message even for a malformed
        // command.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can change their own password.");
            return true;
        }
        Player player = (Player) sender;
        if (args.length != 3) {
            player.sendMessage(Component.text("Usage: /pass change <oldPassword> <newPassword>"));
            return true;
        }
        String username = plugin.getAccount(player.getUniqueId());
        if (username == null) {
            player.sendMessage(Component.text("You must be logged in to change your password."));
            return true;
        }
        String oldPassword = args[1];
        String newPassword = args[2];
        // The old password is checked before the new one's length. With the default minimum of 4,
        // "/pass change wrong ab" reports the incorrect current password, not the short new one.
        if (!plugin.getDataManager().checkPassword(username, oldPassword)) {
            player.sendMessage(Component.text("Your current password is incorrect."));
            return true;
        }
        if (!passesMinLength(player, newPassword)) {
            return true;
        }
        plugin.getDataManager().setPassword(username, newPassword);
        player.sendMessage(Component.text("Password changed."));
        return true;
    }

    // Shared minimum-length check (config key: min-password-length, default 4).
    // Returns true if OK to proceed; otherwise messages the sender and returns false.
    private boolean passesMinLength(CommandSender sender, String password) {
        // The default of 4 applies only when the key is missing. With 4, "abc" (length 3) is
        // rejected and "abcd" passes. A setting of 0 or less lets any password through.
        int min = plugin.getConfig().getInt("min-password-length", 4);
        if (password.length() < min) {
            sender.sendMessage(Component.text("Password must be at least " + min + " characters."));
            return false;
        }
        return true;
    }
}
