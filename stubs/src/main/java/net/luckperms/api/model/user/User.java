// Stand-in of the LuckPerms API for running LogPass here.
package net.luckperms.api.model.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.query.QueryOptions;

public class User {
    private final Map<String, Boolean> nodes = new ConcurrentHashMap<>();

    /**
     * These accessors return this user, not LuckPerms' separate data objects.
     */
    public User getCachedData() {
        return this;
    }

    public User getPermissionData(QueryOptions options) {
        return this;
    }

    public Map<String, Boolean> getPermissionMap() {
        return Map.copyOf(nodes);
    }

    public User data() {
        return this;
    }

    public void add(PermissionNode node) {
        nodes.put(node.getKey(), node.getValue());
    }
}
