/*
 * Keeps one saved location in a YAML file and rebuilds it on request. The constructor reads the
 * file once into memory. setSpawn overwrites the world name, coordinates, yaw and pitch there and
 * saves the whole file; a failed save is only logged, so the new spawn still holds until a
 * restart. getSpawn reads those keys back and looks the world up by name on the running server.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the join spawn that /pass setspawn saved in spawn.yml, so it survives a restart.
 */
public class SpawnManager {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration data;

    public SpawnManager(JavaPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    /** Null when no spawn is set or its world is gone. */
    public Location getSpawn() {
        String worldName = data.getString("world");
        // The world is resolved on each call, so a saved spawn whose world is not loaded gives
        // null instead of a location without a world.
        World world = worldName != null ? plugin.getServer().getWorld(worldName) : null;
        if (world == null) {
            return null;
        }
        return new Location(world, data.getDouble("x"), data.getDouble("y"), data.getDouble("z"),
                (float) data.getDouble("yaw"), (float) data.getDouble("pitch"));
    }

    public void setSpawn(Location location) {
        data.set("world", location.getWorld().getName());
        data.set("x", location.getX());
        data.set("y", location.getY());
        data.set("z", location.getZ());
        data.set("yaw", location.getYaw());
        data.set("pitch", location.getPitch());
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save spawn.yml", e);
        }
    }
}
