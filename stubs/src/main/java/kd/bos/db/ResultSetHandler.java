// Stand-in for the platform's kd.bos.db.ResultSetHandler: reads a query's java.sql.ResultSet into a value.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
