// Stand-in of the LuckPerms API for running LogPass here.
package net.luckperms.api.model.user;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    public CompletableFuture<User> loadUser(UUID uuid) {
        return CompletableFuture.completedFuture(users.computeIfAbsent(uuid, id -> new User()));
    }

    /**
     * Stores nothing, unlike LuckPerms, which writes to storage.
     */
    public CompletableFuture<Void> saveUser(User user) {
        return CompletableFuture.completedFuture(null);
    }
}
