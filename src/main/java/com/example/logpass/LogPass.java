package com.example.logpass;

import com.example.logpass.commands.LoginCommand;
import com.example.logpass.commands.PassCommand;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class: starts the managers, listener and commands, and keeps which account each
 * player is logged into.
 */
public class LogPass extends JavaPlugin {

    /**
     * Player UUID to account name. AsyncChatEvent reads it off the main thread, so the map is
     * concurrent.
     */
    private final Map<UUID, String> sessions = new ConcurrentHashMap<>();
    private DataManager dataManager;
    private PlayerDataManager playerDataManager;
    private PermissionLink permissionLink;
    private SpawnManager spawnManager;
    private ActivityLogger activityLogger;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        dataManager = new DataManager(this, new File(getDataFolder(), "accounts.yml"));
        playerDataManager = new PlayerDataManager(this, new File(getDataFolder(), "playerdata"));
        permissionLink = new PermissionLink(this);
        spawnManager = new SpawnManager(this, new File(getDataFolder(), "spawn.yml"));
        activityLogger = new ActivityLogger(this, new File(getDataFolder(), "activity.log"));
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("pass").setExecutor(new PassCommand(this));
    }

    public boolean isLoggedIn(UUID player) {
        return sessions.containsKey(player);
    }

    /** The account this player is logged into, or null when not logged in. */
    public String getAccount(UUID player) {
        return sessions.get(player);
    }

    public void login(UUID player, String account) {
        sessions.put(player, account);
    }

    public void logout(UUID player) {
        sessions.remove(player);
    }

    /** Logs out every player bound to this account, in any letter case. They stay online. */
    public void logoutAccount(String account) {
        sessions.values().removeIf(bound -> bound.equalsIgnoreCase(account));
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }

    public PermissionLink getPermissionLink() {
        return permissionLink;
    }

    public SpawnManager getSpawnManager() {
        return spawnManager;
    }

    public ActivityLogger getActivityLogger() {
        return activityLogger;
    }
}
