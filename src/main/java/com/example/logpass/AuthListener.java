/*
 * Gates every joining player behind a login. On join it logs them out, wipes their live inventory
 * and experience, moves them to the configured spawn, and schedules a kick if they are still not
 * logged in when the timeout passes. Until the plugin reports them logged in, position changes,
 * damage to them, block breaking and placing, interaction, chat and every command not starting
 * with /login are blocked. On quit, a player who reached an account has their state logged and
 * saved under it and their permissions dropped. Console and player op/deop commands are watched so
 * a logged-in target's OP change is stored against their account.
 */
package com.example.logpass;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class AuthListener implements Listener {

    /**
     * Shared plugin instance; all login state is read from it by player UUID through isLoggedIn
     * and getAccount.
     */
    private final LogPass plugin;

    public AuthListener(LogPass plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Logging out and clearing live data first means nothing from an earlier session is usable
        // before the player logs in again.
        plugin.logout(player.getUniqueId());
        plugin.getPlayerDataManager().clearLiveData(player);

        Location spawn = plugin.getSpawnManager().getSpawn();
        if (spawn != null) {
            player.teleport(spawn);
        }

        // The account is null because no account is known before login.
        plugin.getActivityLogger().logStats(player, null, "JOIN");

        player.sendMessage(Component.text("Please log in with /login <username> <password>"));

        // The config value is in seconds and the scheduler counts server ticks, so it is
        // multiplied by 20: the default 60 becomes 1200 ticks.
        int timeoutSeconds = plugin.getConfig().getInt("login-timeout-seconds", 60);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Checked when the task fires, so a player who has left or logged in by then is
                // not kicked.
                if (player.isOnline() && !plugin.isLoggedIn(player.getUniqueId())) {
                    player.kick(Component.text("You took too long to log in."));
                }
            }
        }.runTaskLater(plugin, timeoutSeconds * 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The account is read before the logout call below. A player who never logged in has no
        // account and is not saved, so their wiped inventory is never written over an account's
        // save.
        String account = plugin.getAccount(player.getUniqueId());
        if (account != null) {
            plugin.getActivityLogger().logStats(player, account, "QUIT");
            plugin.getPlayerDataManager().save(account, player);
            plugin.getPermissionLink().clear(player);
        }
        plugin.logout(player.getUniqueId());
    }

    /**
     * LOWEST priority runs this before other listeners, so later handlers already see the reset
     * destination.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent event) {
        if (plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            return;
        }
        // Only position is compared, not yaw or pitch, so a player who is not logged in can still
        // turn their head while staying in place.
        if (event.getFrom().getX() != event.getTo().getX()
                || event.getFrom().getY() != event.getTo().getY()
                || event.getFrom().getZ() != event.getTo().getZ()) {
            event.setTo(event.getFrom());
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        // Only players are protected; damage to other entities is left alone.
        if (event.getEntity() instanceof Player player && !plugin.isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.isLoggedIn(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Renders every chat line as player name, account name and message,
     * e.g. "Steve [steve] hi", replacing the default chat format.
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isLoggedIn(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(Component.text("Please log in first with /login <username> <password>"));
            return;
        }
        // The player passed the login check, so this is their account; the renderer captures it
        // and every viewer sees it in brackets.
        String account = plugin.getAccount(player.getUniqueId());
        event.renderer((source, sourceDisplayName, message, viewer)
                -> Component.text(source.getName() + " [" + account + "] ").append(message));

        // Serialised to plain text so the log holds the words without formatting.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        plugin.getActivityLogger().logChat(player.getName(), account, message);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Read before the login check, so commands from players who are not logged in are logged
        // too, with a null account.
        String account = plugin.getAccount(player.getUniqueId());
        // Never write login credentials to the activity log.
        String logged = event.getMessage().toLowerCase().startsWith("/login") ? "/login <hidden>" : event.getMessage();
        plugin.getActivityLogger().logCommand(player.getName(), account, logged);

        if (plugin.isLoggedIn(player.getUniqueId())) {
            return;
        }
        // Commands starting with /login are let through so the player can authenticate; every
        // other command is cancelled.
        if (event.getMessage().toLowerCase().startsWith("/login")) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage(Component.text("You must log in first."));
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        checkForOpCommand(event.getCommand());
    }

    /**
     * MONITOR priority runs this after the other handlers, including onCommand above.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandForOpLink(PlayerCommandPreprocessEvent event) {
        // PlayerCommandPreprocessEvent doesn't strip the leading "/" like
        // ServerCommandEvent does, so pass it along without it.
        checkForOpCommand(event.getMessage().substring(1));
    }

    private void checkForOpCommand(String command) {
        // Split on runs of whitespace, so "op   Steve" gives ["op", "Steve"]. A bare "op" has one
        // part and is ignored.
        String[] parts = command.trim().split("\\s+");
        if (parts.length < 2) {
            return;
        }
        boolean op = parts[0].equalsIgnoreCase("op");
        boolean deop = parts[0].equalsIgnoreCase("deop");
        if (!op && !deop) {
            return;
        }
        // Only the second word is used as the target; any further arguments are ignored.
        String targetName = parts[1];

        // Defer one tick so Bukkit finishes applying the op/deop before we read
        // the resulting state back.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Matched by exact name; a target who isn't online under that name is skipped.
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                return;
            }
            String account = plugin.getAccount(target.getUniqueId());
            if (account == null) {
                // Not logged in to an account - nothing to link to.
                return;
            }
            // The link is stored only if the player's resulting OP state matches the command. An
            // op or deop that did not change the state as asked is not recorded.
            if (op && target.isOp()) {
                plugin.getPermissionLink().setOpLink(target, account, true);
            } else if (deop && !target.isOp()) {
                plugin.getPermissionLink().setOpLink(target, account, false);
            }
        });
    }
}
