// Stand-in of the LuckPerms API for running LogPass here.
package net.luckperms.api.node.types;

/**
 * Keeps only key and value; LuckPerms nodes also carry contexts and expiry.
 */
public class PermissionNode {
    private final String key;
    private final boolean value;

    private PermissionNode(String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    public static Builder builder(String key) {
        return new Builder(key);
    }

    public String getKey() {
        return key;
    }

    public boolean getValue() {
        return value;
    }

    public static class Builder {
        private final String key;
        private boolean value = true;

        private Builder(String key) {
            this.key = key;
        }

        public Builder value(boolean value) {
            this.value = value;
            return this;
        }

        public PermissionNode build() {
            return new PermissionNode(key, value);
        }
    }
}
