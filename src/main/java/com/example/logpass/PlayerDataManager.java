/*
 * Snapshots a player's inventories, experience, game mode, vitals, potion effects and position
 * into one YAML file per lowercased account name, and restores them on load. Each save builds a
 * fresh configuration and writes it over the account's file. Load reads the file back field by
 * field, using defaults for missing values, and any exception while loading is logged rather than
 * passed to the caller. clearLiveData empties inventories and experience, so a player holds
 * nothing before an account's snapshot is loaded over them.
 */
package com.example.logpass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Persists a player's inventory, experience, and other complex live state per
 * account, so one account's data never bleeds into another's.
 */
public class PlayerDataManager {

    private final JavaPlugin plugin;
    private final File dataDir;

    public PlayerDataManager(JavaPlugin plugin, File dataDir) {
        this.plugin = plugin;
        this.dataDir = dataDir;
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    /**
     * Lowercased so "Steve" and "steve" share one file.
     */
    private File fileFor(String account) {
        return new File(dataDir, account.toLowerCase() + ".yml");
    }

    /**
     * Wipes inventory, ender chest and experience before an account's data is
     * loaded in, so nothing from a previous login's unsaved state carries over.
     */
    public void clearLiveData(Player player) {
        player.getInventory().clear();
        // A new array of the same length holds only nulls, which empties every armor slot.
        player.getInventory().setArmorContents(new ItemStack[player.getInventory().getArmorContents().length]);
        player.getInventory().setItemInOffHand(null);
        player.getEnderChest().clear();
        player.setExp(0f);
        player.setLevel(0);
        // All three experience values are zeroed because level, bar progress and total experience
        // are stored separately.
        player.setTotalExperience(0);
    }

    public void save(String account, Player player) {
        YamlConfiguration data = new YamlConfiguration();

        // Arrays.asList keeps empty slots as null entries, so each item keeps its slot position in
        // the saved list.
        data.set("inventory", Arrays.asList(player.getInventory().getContents()));
        data.set("armor", Arrays.asList(player.getInventory().getArmorContents()));
        data.set("offhand", player.getInventory().getItemInOffHand());
        data.set("enderchest", Arrays.asList(player.getEnderChest().getContents()));

        data.set("exp-level", player.getLevel());
        data.set("exp-progress", player.getExp());
        data.set("total-experience", player.getTotalExperience());

        // Stored by enum name so load can read it back with GameMode.valueOf.
        data.set("gamemode", player.getGameMode().name());
        data.set("health", player.getHealth());
        data.set("food-level", player.getFoodLevel());
        data.set("saturation", player.getSaturation());
        data.set("exhaustion", player.getExhaustion());

        List<Map<String, Object>> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            Map<String, Object> entry = new HashMap<>();
            // Only the key without its namespace is saved, such as "speed"; load looks it up again
            // in the minecraft namespace.
            entry.put("type", effect.getType().getKey().getKey());
            entry.put("amplifier", effect.getAmplifier());
            entry.put("duration", effect.getDuration());
            entry.put("ambient", effect.isAmbient());
            entry.put("particles", effect.hasParticles());
            entry.put("icon", effect.hasIcon());
            effects.add(entry);
        }
        data.set("potion-effects", effects);

        Location loc = player.getLocation();
        // With no world the location is left out, and load then leaves the player where they
        // already are.
        if (loc.getWorld() != null) {
            data.set("location.world", loc.getWorld().getName());
            data.set("location.x", loc.getX());
            data.set("location.y", loc.getY());
            data.set("location.z", loc.getZ());
            data.set("location.yaw", loc.getYaw());
            data.set("location.pitch", loc.getPitch());
        }

        try {
            data.save(fileFor(account));
        } catch (IOException e) {
            // A write failure is only logged; the caller is not told.
            plugin.getLogger().log(Level.SEVERE, "Could not save player data for " + account, e);
        }
    }

    /**
     * Loads a previously saved account snapshot into the player. Never lets a
     * bad/unloadable save file stop the player from being logged in - worst
     * case it gets a fresh, empty inventory instead.
     */
    public void load(String account, Player player) {
        File file = fileFor(account);
        // With no file the player's current state is left exactly as it is.
        if (!file.exists()) {
            return;
        }
        try {
            loadInternal(account, player, file);
        } catch (Exception e) {
            // A controlled fresh start is better than the plugin erroring.
            plugin.getLogger().log(Level.SEVERE,
                    "Could not load saved data for account \"" + account + "\" - the file may have been saved by"
                    + " a different Minecraft/Paper version with items this version doesn't recognize. Logging them"
                    + " in with a blank slate instead of failing.",
                    e);
        }
    }

    private void loadInternal(String account, Player player, File file) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);

        // Arrays are sized to the live inventory, so a saved list that is shorter is padded with
        // nulls and one that is longer is cut off.
        player.getInventory().setContents(toItemStackArray(data.getList("inventory"), player.getInventory().getContents().length));
        player.getInventory().setArmorContents(toItemStackArray(data.getList("armor"), player.getInventory().getArmorContents().length));
        Object offhand = data.get("offhand");
        player.getInventory().setItemInOffHand(offhand instanceof ItemStack ? (ItemStack) offhand : null);
        player.getEnderChest().setContents(toItemStackArray(data.getList("enderchest"), player.getEnderChest().getContents().length));

        player.setLevel(data.getInt("exp-level", 0));
        // Progress was saved from a float; it is read as a double and cast back.
        player.setExp((float) data.getDouble("exp-progress", 0.0));
        player.setTotalExperience(data.getInt("total-experience", 0));

        String gamemode = data.getString("gamemode");
        if (gamemode != null) {
            try {
                // An unknown mode name is ignored and the player keeps their current mode.
                player.setGameMode(GameMode.valueOf(gamemode));
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (data.contains("health")) {
            double savedHealth = data.getDouble("health", 20.0);
            // Health the server rejects as out of range falls back to 20.
            try {
                // A negative saved health is raised to 0 before being set.
                player.setHealth(Math.max(0.0, savedHealth));
            } catch (IllegalArgumentException e) {
                player.setHealth(20.0);
            }
        }
        // When keys are missing, defaults are 20 food, 5 saturation and 0 exhaustion.
        player.setFoodLevel(data.getInt("food-level", 20));
        player.setSaturation((float) data.getDouble("saturation", 5.0));
        player.setExhaustion((float) data.getDouble("exhaustion", 0.0));

        // Current effects are removed first so that only the saved ones remain.
        for (PotionEffect existing : player.getActivePotionEffects()) {
            player.removePotionEffect(existing.getType());
        }
        List<?> effects = data.getList("potion-effects");
        if (effects != null) {
            for (Object obj : effects) {
                // Entries that are not maps are skipped.
                if (!(obj instanceof Map<?, ?> entry)) {
                    continue;
                }
                Object typeObj = entry.get("type");
                PotionEffectType type = typeObj != null
                        ? PotionEffectType.getByKey(NamespacedKey.minecraft(String.valueOf(typeObj)))
                        : null;
                // Types whose key is missing or unknown in the minecraft namespace are skipped.
                if (type == null) {
                    continue;
                }
                // Any Number type is accepted and converted with intValue; a missing or
                // non-numeric amplifier or duration becomes 0.
                int amplifier = entry.get("amplifier") instanceof Number n ? n.intValue() : 0;
                int duration = entry.get("duration") instanceof Number n ? n.intValue() : 0;
                // Flags that are missing or not true count as false.
                boolean ambient = Boolean.TRUE.equals(entry.get("ambient"));
                boolean particles = Boolean.TRUE.equals(entry.get("particles"));
                boolean icon = Boolean.TRUE.equals(entry.get("icon"));
                player.addPotionEffect(new PotionEffect(type, duration, amplifier, ambient, particles, icon));
            }
        }

        // If the saved world no longer exists, warn and leave the player
        // wherever joining already put them.
        String worldName = data.getString("location.world");
        if (worldName != null) {
            World world = plugin.getServer().getWorld(worldName);
            if (world != null) {
                // Coordinates missing from the file read as 0 through getDouble.
                player.teleport(new Location(world,
                        data.getDouble("location.x"),
                        data.getDouble("location.y"),
                        data.getDouble("location.z"),
                        (float) data.getDouble("location.yaw"),
                        (float) data.getDouble("location.pitch")));
            } else {
                plugin.getLogger().warning("Saved location world \"" + worldName
                        + "\" not found for account \"" + account + "\"; leaving them at spawn.");
            }
        }
    }

    public void delete(String account) {
        File file = fileFor(account);
        if (file.exists()) {
            file.delete();
        }
    }

    private ItemStack[] toItemStackArray(List<?> list, int expectedSize) {
        ItemStack[] result = new ItemStack[expectedSize];
        if (list == null) {
            return result;
        }
        // Copies up to the smaller of the two sizes, so a saved list of 5 into a 4-slot array
        // keeps the first 4. Entries that are not ItemStacks become empty slots.
        for (int i = 0; i < Math.min(expectedSize, list.size()); i++) {
            Object obj = list.get(i);
            result[i] = obj instanceof ItemStack ? (ItemStack) obj : null;
        }
        return result;
    }
}
