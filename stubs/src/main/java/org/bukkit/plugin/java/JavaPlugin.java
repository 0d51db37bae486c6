// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin {
    private File dataFolder;
    private Server server;
    private Logger logger;
    private YamlConfiguration config;

    /**
     * This stub makes a plain named Logger, while Bukkit gives each plugin a PluginLogger that
     * prefixes its name.
     */
    public void init(String name, File dataFolder, Server server) {
        this.dataFolder = dataFolder;
        this.server = server;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            YamlConfiguration defaults = new YamlConfiguration();
            // If no config.yml is bundled, this throws NullPointerException, whereas Bukkit then
            // sets no defaults.
            try (InputStream in = bundledConfig()) {
                defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            config.setDefaults(defaults);
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            try (InputStream in = bundledConfig()) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private InputStream bundledConfig() {
        return getClass().getResourceAsStream("/config.yml");
    }
}
