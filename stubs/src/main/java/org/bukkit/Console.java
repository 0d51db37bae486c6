// Stand-in of the Paper server API for running LogPass here.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPerms;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private final Server server;

    public Console(File folder, boolean luckPerms) throws Exception {
        server = new Server(folder);
        if (luckPerms) {
            LuckPerms api = new LuckPerms();
            server.getServicesManager().register(LuckPerms.class, api);
            PluginCommand lp = new PluginCommand("lp", "Usage: /lp user <uuid> permission set <node> true|false");
            lp.setExecutor(api);
            server.commands.put("lp", lp);
        }
        server.loadPlugin();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("run"), Arrays.asList(args).contains("--luckperms"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // Each turn is one tick, 20 a second; a line is taken at most once a tick, so a piped script
        // sees each line's scheduled work done before the next.
        for (long nextTick = System.nanoTime() + TICK_NANOS; ; nextTick += TICK_NANOS) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (!console.line(line)) {
                    break;
                }
                TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
            }
            console.server.tick();
        }
        console.server.stop();
    }

    public Server getServer() {
        return server;
    }

    public boolean line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].endsWith(":")) {
                Player player = player(words[0].substring(0, words[0].length() - 1));
                String text = line.trim().substring(words[0].length()).trim();
                if (text.startsWith("/")) {
                    server.playerCommand(player, text);
                } else {
                    server.chat(player, text);
                }
                return true;
            }
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(player(words[1]));
                case "move" -> move(player(words[1]), words);
                case "break" -> report(words[1] + " breaks a block", new BlockBreakEvent(player(words[1])));
                case "place" -> report(words[1] + " places a block", new BlockPlaceEvent(player(words[1])));
                case "interact" -> report(words[1] + " uses a block", new PlayerInteractEvent(player(words[1])));
                case "damage" -> {
                    Player player = player(words[1]);
                    double amount = Double.parseDouble(words[2]);
                    if (report(words[1] + " takes " + amount + " damage", new EntityDamageEvent(player))) {
                        player.setHealth(Math.max(0, player.getHealth() - amount));
                    }
                }
                // The item goes into the first null slot; with no empty slot indexOf gives -1 and
                // the line fails as "Cannot run", whereas the game's /give drops what does not
                // fit.
                case "give" -> give(player(words[1]), new ItemStack(words[2].toLowerCase(), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "effect" -> effect(player(words[1]), words);
                case "xp" -> {
                    Player player = player(words[1]);
                    // The amount is added as levels, whereas the game's xp command counts points
                    // unless levels is given.
                    player.setLevel(player.getLevel() + Integer.parseInt(words[2]));
                }
                case "gamemode" -> player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase()));
                case "look" -> look(player(words[1]), words.length > 2 ? words[2] : null);
                default -> server.consoleCommand(line.trim());
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            server.print("Cannot run \"" + line.trim() + "\": " + e.getMessage());
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private boolean report(String what, Event event) {
        boolean applied = server.call(event);
        server.print(applied ? what : what + " - cancelled");
        return applied;
    }

    private void move(Player player, String[] words) {
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(),
                Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch()));
        if (server.call(event)) {
            player.teleport(event.getTo());
        }
        Location at = player.getLocation();
        server.print(player.getName() + " is at " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    private void give(Player player, ItemStack item) {
        ItemStack[] contents = player.getInventory().getContents();
        contents[Arrays.asList(contents).indexOf(null)] = item;
        player.getInventory().setContents(contents);
    }

    private void effect(Player player, String[] words) {
        PotionEffectType type = PotionEffectType.getByKey(NamespacedKey.minecraft(words[2].toLowerCase()));
        if (type == null) {
            throw new IllegalArgumentException("unknown effect " + words[2]);
        }
        int amplifier = words.length > 4 ? Integer.parseInt(words[4]) : 0;
        player.addPotionEffect(new PotionEffect(type, Integer.parseInt(words[3]) * 20, amplifier, false, true, true));
    }

    private void look(Player player, String node) {
        Location at = player.getLocation();
        server.print(player.getName() + " in " + at.getWorld().getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                + ", " + player.getGameMode() + ", health " + player.getHealth() + ", food " + player.getFoodLevel()
                + ", level " + player.getLevel() + ", op " + player.isOp());
        server.print("inventory: " + items(player.getInventory().getContents()));
        server.print("ender chest: " + items(player.getEnderChest().getContents()));
        server.print("effects: " + player.getActivePotionEffects());
        if (node != null) {
            server.print(node + ": " + player.hasPermission(node));
        }
    }

    private static List<ItemStack> items(ItemStack[] contents) {
        return Arrays.stream(contents).filter(Objects::nonNull).toList();
    }
}
