// Stand-in for the platform's kd.bos.db.SqlParameter: a typed parameter value, bound by position.
package kd.bos.db;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
