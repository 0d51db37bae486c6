// Stand-in of the Paper server API for running LogPass here.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Bukkit, where Server is an interface, this class also runs a simulated server. It loads
 * the single plugin named in plugin.yml by reflection, keeps one world named world and the online
 * players, and records each printed line. Chat and command calls fire events, and their default
 * effect runs only when no handler cancels them; join and quit fire their events and take effect
 * regardless.
 */
public class Server {
    private final File folder;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final PluginManager pluginManager = new PluginManager();
    private final List<String> output = new ArrayList<>();
    final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> getOutput() {
        return output;
    }

    @SuppressWarnings("unchecked")
    public void loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, command) -> commands.put(label, new PluginCommand(label, (String) command.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), this);
        plugin.onEnable();
    }

    public void stop() {
        new ArrayList<>(players.values()).forEach(this::quit);
        plugin.onDisable();
    }

    public void tick() {
        scheduler.tick();
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public boolean call(Event event) {
        pluginManager.callEvent(event);
        return !event.isCancelled();
    }

    public void join(String name) {
        if (players.containsKey(name)) {
            players.get(name).kick(Component.text("You logged in from another location"));
        }
        Player player = new Player(this, name, world.getSpawnLocation());
        players.put(name, player);
        call(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        call(new PlayerQuitEvent(player));
        players.remove(player.getName(), player);
    }

    public void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        if (call(event)) {
            List<CommandSender> viewers = new ArrayList<>(players.values());
            viewers.add(console);
            for (CommandSender viewer : viewers) {
                viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
            }
        }
    }

    public void playerCommand(Player player, String line) {
        if (call(new PlayerCommandPreprocessEvent(player, line))) {
            dispatch(player, line.substring(1));
        }
    }

    public void consoleCommand(String line) {
        if (call(new ServerCommandEvent(line))) {
            dispatch(console, line);
        }
    }

    /**
     * Besides commands declared in plugin.yml, only op and deop with one argument are known here,
     * while a real server offers many more built-in commands.
     */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            if (!command.getExecutor().onCommand(sender, command, label, args)) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } else if ((label.equals("op") || label.equals("deop")) && args.length == 1) {
            Player target = getPlayerExact(args[0]);
            if (!sender.hasPermission("minecraft.command.op")) {
                sender.sendMessage("You do not have permission to use this command");
            } else if (target == null) {
                sender.sendMessage("No player named " + args[0] + " is online");
            } else {
                target.setOp(label.equals("op"));
                sender.sendMessage("Made " + target.getName() + (target.isOp() ? "" : " no longer") + " a server operator");
            }
        } else {
            sender.sendMessage("Unknown command");
        }
    }
}
