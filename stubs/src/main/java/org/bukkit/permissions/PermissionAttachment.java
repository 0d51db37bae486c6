// Stand-in of the Paper server API for running LogPass here.
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new HashMap<>();

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    public Boolean get(String node) {
        return permissions.get(node.toLowerCase());
    }
}
