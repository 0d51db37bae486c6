/*
 * Gives a logged-in player the permissions and OP state stored for their account. Each call
 * chooses between LuckPerms, reached only through reflection so this class loads without it, and
 * the YAML-backed native store. The LuckPerms path loads the user for the account's derived UUID
 * asynchronously, reads its permission map, and returns to the main thread to build a Bukkit
 * attachment; the native path does the same synchronously. Attachments are tracked by player UUID,
 * so each apply or clear first removes the previous one. Linking OP writes the setting to the
 * active backend and then reapplies it to the player.
 */
package com.example.logpass;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Applies an account's permissions when a player logs in, through LuckPerms
 * if it is installed, or a built-in equivalent when it isn't.
 *
 * LuckPerms manages permissions for a UUID. An account has no Minecraft
 * username tied to it, so this creates a virtual UUID from the account name
 * that stays the same for every login to that account.
 *
 * The native fallback stores permissions per account name in its own
 * permissions.yml file.
 */
public class PermissionLink {

    private final JavaPlugin plugin;
    private final NativePermissionManager nativeManager;
    /**
     * One attachment per player UUID, owned by this class; it is replaced on each apply and
     * removed by clear.
     */
    private final Map<UUID, PermissionAttachment> attachments = new HashMap<>();

    private static final String LUCKPERMS_API = "net.luckperms.api.LuckPerms";

    public PermissionLink(JavaPlugin plugin) {
        this.plugin = plugin;
        this.nativeManager = new NativePermissionManager(plugin, new File(plugin.getDataFolder(), "permissions.yml"));
    }

    /** Deterministic, fixed UUID for an account name, stable across logins. */
    public static UUID accountUuid(String account) {
        // Lowercasing makes "Steve" and "steve" give the same name-based UUID. The fixed prefix
        // keeps it from matching a UUID made from the bare name.
        return UUID.nameUUIDFromBytes(("logpass-account:" + account.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    public NativePermissionManager getNativeManager() {
        return nativeManager;
    }

    /** Returns the LuckPerms API instance, or null if LuckPerms isn't available. */
    private Object luckPerms() {
        // Looked up on every call rather than cached, so the backend chosen follows whether
        // LuckPerms is registered at that moment.
        try {
            Class<?> lpClass = Class.forName(LUCKPERMS_API);
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(lpClass);
            if (registration == null) {
                return null;
            }
            return registration.getClass().getMethod("getProvider").invoke(registration);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not access LuckPerms API.", e);
            return null;
        }
    }

    public boolean isUsingLuckPerms() {
        return luckPerms() != null;
    }

    /** Applies saved permissions for this account to the player who just logged in. */
    public void apply(Player player, String account) {
        Object api = luckPerms();
        if (api != null) {
            applyViaLuckPerms(api, player, account);
        } else {
            applyNative(player, account);
        }
    }

    private void applyNative(Player player, String account) {
        // The earlier attachment is removed first so nodes from a previous account don't stay on
        // the player.
        clearAttachment(player);
        PermissionAttachment attachment = player.addAttachment(plugin);
        for (String node : nativeManager.getPermissions(account)) {
            // Native nodes are only ever granted; this store has no way to hold a negated node.
            attachment.setPermission(node, true);
        }
        attachments.put(player.getUniqueId(), attachment);
        // OP is set to the stored flag on every apply, so a player who was opped loses OP when
        // logging in to an account without the flag.
        player.setOp(nativeManager.isOp(account));
    }

    private void applyViaLuckPerms(Object api, Player player, String account) {
        try {
            UUID accountUuid = accountUuid(account);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            // loadUser returns a future. whenComplete may run its callback on whichever thread
            // completes it, so Bukkit calls are deferred with runTask below.
            Object future = userManager.getClass().getMethod("loadUser", UUID.class).invoke(userManager, accountUuid);
            future.getClass().getMethod("whenComplete", BiConsumer.class).invoke(future, (BiConsumer<Object, Throwable>) (user, t) -> {
                // A failed or empty load leaves the player's current attachment and OP status
                // unchanged.
                if (t != null || user == null) {
                    plugin.getLogger().log(Level.WARNING, "Could not load LuckPerms data for account " + account, t);
                    return;
                }
                try {
                    // The map is read in the callback, and only the calls on the player are moved
                    // to the main thread.
                    Map<String, Boolean> permissionMap = getPermissionMap(user);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // The player may have quit while LuckPerms was loading; nothing is
                        // attached then.
                        if (!player.isOnline()) {
                            return;
                        }
                        clearAttachment(player);
                        PermissionAttachment attachment = player.addAttachment(plugin);
                        for (Map.Entry<String, Boolean> entry : permissionMap.entrySet()) {
                            // Values are copied as given, so false entries become explicit denials
                            // on the attachment.
                            attachment.setPermission(entry.getKey(), entry.getValue());
                        }
                        attachments.put(player.getUniqueId(), attachment);
                        // OP follows the "logpass.op" entry: true ops the player, while false or
                        // absent deops them.
                        player.setOp(Boolean.TRUE.equals(permissionMap.get("logpass.op")));
                    });
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Could not read LuckPerms permissions for account " + account, e);
                }
            });
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not apply LuckPerms permissions for account " + account, e);
        }
    }

    /** Reads a loaded user's permission nodes into a Bukkit-style map. */
    private Map<String, Boolean> getPermissionMap(Object user) throws Exception {
        Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
        Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
        // Non-contextual query options resolve permissions without server or world context.
        Object options = queryOptionsClass.getMethod("nonContextual").invoke(null);
        Object permissionData = cachedData.getClass().getMethod("getPermissionData", queryOptionsClass).invoke(cachedData, options);
        // Unchecked cast; the returned map is taken to be String to Boolean.
        return (Map<String, Boolean>) permissionData.getClass().getMethod("getPermissionMap").invoke(permissionData);
    }

    /** Removes the applied permissions and OP status when a player leaves. */
    public void clear(Player player) {
        clearAttachment(player);
        if (player.isOp()) {
            player.setOp(false);
        }
    }

    /**
     * Marks (or unmarks) this account as operator-linked, storing the
     * "logpass.op" node in LuckPerms, or the OP flag in the native store,
     * so the player is automatically opped when they log in.
     */
    public void setOpLink(Player player, String account, boolean op) {
        Object api = luckPerms();
        if (api != null) {
            setOpLinkViaLuckPerms(api, player, account, op);
        } else {
            // The flag is written to disk first, and apply then re-reads it and updates the player
            // at once.
            nativeManager.setOp(account, op);
            apply(player, account);
        }
    }

    private void setOpLinkViaLuckPerms(Object api, Player player, String account, boolean op) {
        try {
            UUID accountUuid = accountUuid(account);
            Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
            // Looked up by name and parameter count, so LuckPerms parameter types need not be
            // named here.
            Object future = findMethod(userManager.getClass(), "loadUser", 1).invoke(userManager, accountUuid);

            // The node is built before the user loads; value(op) sets "logpass.op" to the
            // requested true or false.
            Object node = Class.forName("net.luckperms.api.node.types.PermissionNode").getMethod("builder", String.class)
                    .invoke(null, "logpass.op");
            Object valueBuilder = findMethod(node.getClass(), "value", 1).invoke(node, op);
            Object permissionNode = findMethod(valueBuilder.getClass(), "build", 0).invoke(valueBuilder);

            future.getClass().getMethod("whenComplete", BiConsumer.class).invoke(future, (BiConsumer<Object, Throwable>) (user, t) -> {
                if (t != null || user == null) {
                    plugin.getLogger().log(Level.WARNING, "Could not load LuckPerms data to link OP for account " + account, t);
                    return;
                }
                try {
                    Object data = findMethod(user.getClass(), "data", 0).invoke(user);
                    findMethod(data.getClass(), "add", 1).invoke(data, permissionNode);
                    // After the save future completes, whether or not it succeeded, apply runs on
                    // the main thread to refresh a player who is still online.
                    Object saveFuture = findMethod(userManager.getClass(), "saveUser", 1).invoke(userManager, user);
                    saveFuture.getClass().getMethod("whenComplete", BiConsumer.class).invoke(saveFuture, (BiConsumer<Object, Throwable>) (saved, saveError) -> Bukkit.getScheduler().runTask(plugin, () -> {
                        if (player.isOnline()) {
                            apply(player, account);
                        }
                    }));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Could not save the OP link for account " + account, e);
                }
            });
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not link OP status for account " + account, e);
        }
    }

    /**
     * Returns the first public method in getMethods order with that name and parameter count, and
     * throws if none matches.
     */
    private static Method findMethod(Class<?> clazz, String name, int params) throws NoSuchMethodException {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        throw new NoSuchMethodException(name + "(" + params + " args) on " + clazz);
    }

    private void clearAttachment(Player player) {
        // remove returns null when nothing was attached, such as for a player who never had
        // permissions applied.
        PermissionAttachment old = attachments.remove(player.getUniqueId());
        if (old != null) {
            try {
                player.removeAttachment(old);
            } catch (IllegalArgumentException ignored) {
                // Already removed.
            }
        }
    }
}
