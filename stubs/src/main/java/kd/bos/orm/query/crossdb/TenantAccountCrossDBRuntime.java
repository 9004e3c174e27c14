// Stand-in for the platform's kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime: names a table as seen from another database;
// there is one database here, so the name is the table itself.
package kd.bos.orm.query.crossdb;

public final class TenantAccountCrossDBRuntime {
    private TenantAccountCrossDBRuntime() {
    }

    public static String getCrossDBTable(String routeKey, String tableName, String fromRouteKey, boolean withAlias) {
        return tableName;
    }
}
