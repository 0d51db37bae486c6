// Stand-in of the LuckPerms API for running LogPass here.
package net.luckperms.api.query;

public final class QueryOptions {
    private static final QueryOptions NON_CONTEXTUAL = new QueryOptions();

    public static QueryOptions nonContextual() {
        return NON_CONTEXTUAL;
    }
}
