/*
 * Keeps per-account OP flags and permission node lists in one YAML file, loaded once at
 * construction and written back after each change. Account names are lowercased into top-level
 * keys, so "Steve" and "steve" share one section holding "op" and "nodes" children.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores permission nodes and OP status per account name in a YAML file.
 */
public class NativePermissionManager {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * In-memory copy used by every read; changes reach disk only through save.
     */
    private YamlConfiguration data;

    public NativePermissionManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    private void load() {
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create permissions.yml", e);
            }
        }
        // Runs even when creating the file failed.
        data = YamlConfiguration.loadConfiguration(file);
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save permissions.yml", e);
        }
    }

    private String key(String account) {
        return account.toLowerCase();
    }

    public boolean isOp(String account) {
        return data.getBoolean(key(account) + ".op", false);
    }

    public void setOp(String account, boolean op) {
        data.set(key(account) + ".op", op);
        save();
    }

    public List<String> getPermissions(String account) {
        List<String> list = data.getStringList(key(account) + ".nodes");
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Duplicates are checked ignoring case. Adding "Foo.Bar" when "foo.bar" is stored returns
     * false and writes nothing.
     */
    public boolean addPermission(String account, String node) {
        List<String> nodes = getPermissions(account);
        for (String existing : nodes) {
            if (existing.equalsIgnoreCase(node)) {
                return false;
            }
        }
        nodes.add(node);
        data.set(key(account) + ".nodes", nodes);
        save();
        return true;
    }

    public boolean removePermission(String account, String node) {
        List<String> nodes = getPermissions(account);
        // Removes every case-insensitive match; the file is written only when something was
        // removed.
        boolean removed = nodes.removeIf(n -> n.equalsIgnoreCase(node));
        if (removed) {
            data.set(key(account) + ".nodes", nodes);
            save();
        }
        return removed;
    }

    public void delete(String account) {
        String k = key(account);
        if (data.contains(k)) {
            // Setting the account key to null drops the whole section, both the op flag and the
            // nodes.
            data.set(k, null);
            save();
        }
    }
}
