// Stand-in for the platform's kd.bos.db.SqlBuilder: SQL text with its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** "column IN (?, ?, ...)" with one parameter a value; no values match no row. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(' ').append(column.trim()).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values == null ? null : values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
