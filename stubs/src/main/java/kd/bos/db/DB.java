// Stand-in for the platform's kd.bos.db.DB: raw SQL, executed as written on one shared in-memory H2 database
// (all routes), the tables that an entity's metadata maps kept in step with the store (host.TableSync). On first use it
// runs every classpath resource named mpdm-schema.sql (the tables that the parts' SQL names); a script's "sql" statements
// run through host.Sql. Ids come from kd.bos.id.ID.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.SqlEval;
import kd.bos.id.ID;

public final class DB {
    public static final String SCHEMA_FILE = "mpdm-schema.sql";
    private static Connection connection;

    private DB() {
    }

    /** The shared database connection (created, with the parts' schema files run, on first use). */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:mpdm;DB_CLOSE_DELAY=-1");
                Enumeration<URL> urls = DB.class.getClassLoader().getResources(SCHEMA_FILE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream();
                         Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
                        String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                        try (Statement st = connection.createStatement()) {
                            st.execute(text);
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException("cannot open the embedded database: " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                    value = new java.sql.Timestamp(((java.util.Date) value).getTime());
                }
                ps.setObject(i + 1, value);
            }
        }
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        host.TableSync.before(getConnection(), sql);
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            host.TableSync.after(getConnection(), sql);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    private static synchronized int update(DBRoute route, String sql, Object[] params) {
        host.TableSync.before(getConnection(), sql);
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            host.TableSync.after(getConnection(), sql);
        }
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        host.TableSync.before(getConnection(), sql);
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            host.TableSync.after(getConnection(), sql);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        host.TableSync.before(getConnection(), sql);
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The query's rows as a DataSet; field names are the column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    private static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(),
                    SqlEval.toDataType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = SqlEval.fromSql(rs.getObject(i + 1));
                }
                rows.add(values);
            }
            return new AbstractDataSet(new RowMeta(fields), rows);
        });
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        return ID.genLongIds(count);
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** Drops every table (a new run of the host); the schema files run again on next use. */
    public static synchronized void reset() {
        host.TableSync.reset();
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            connection = null;
        }
    }
}
