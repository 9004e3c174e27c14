// Part of the stand-in for the platform's kd.bos.algo: hands DataSet expression strings (filters, computed
// columns) to the embedded H2 engine. The referenced columns of the rows are put in a scratch table with quoted
// column names; only the few dialect differences are translated (dotted column names, CAST(x AS STRING),
// DATEDIF(a, b, D), TO_CHAR/TO_DATE with Java date masks, named parameters).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public final class SqlEval {
    private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList("CASE",
        "WHEN", "THEN", "ELSE", "END", "AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "AS", "BETWEEN", "TRUE", "FALSE",
        "DISTINCT", "ASC", "DESC"));
    private static Connection connection;
    private static int tableSeq;

    private SqlEval() {
    }

    /** Values of the expressions for each row, with the result types in types[]. */
    public static synchronized List<Object[]> select(RowMeta meta, List<Object[]> rows, List<String> exprs,
            Map<String, Object> params, DataType[] types) {
        Translation tr = new Translation(meta, params);
        StringBuilder sql = new StringBuilder("SELECT \"RN\"");
        for (String expr : exprs) {
            sql.append(", ").append(tr.translate(expr));
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        run(tr, rows, sql, "", (rs, md) -> {
            for (int i = 0; i < exprs.size(); i++) {
                types[i] = toDataType(md.getColumnType(i + 2));
            }
            while (rs.next()) {
                Object[] values = new Object[exprs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = fromSql(rs.getObject(i + 2));
                }
                result.add(values);
            }
        });
        return result;
    }

    /** For each row, whether the condition holds. */
    public static synchronized boolean[] where(RowMeta meta, List<Object[]> rows, String condition,
            Map<String, Object> params) {
        Translation tr = new Translation(meta, params);
        StringBuilder sql = new StringBuilder("SELECT \"RN\"");
        String where = " WHERE " + tr.translate(condition);
        boolean[] keep = new boolean[rows.size()];
        run(tr, rows, sql, where, (rs, md) -> {
            while (rs.next()) {
                keep[rs.getInt(1)] = true;
            }
        });
        return keep;
    }

    private interface ResultReader {
        void read(ResultSet rs, ResultSetMetaData md) throws SQLException;
    }

    private static void run(Translation tr, List<Object[]> rows, StringBuilder select, String where,
            ResultReader reader) {
        String table = "ALGO_T" + (++tableSeq);
        try {
            Connection conn = connection();
            StringBuilder create = new StringBuilder("CREATE TABLE \"" + table + "\" (\"RN\" INT");
            StringBuilder insert = new StringBuilder("INSERT INTO \"" + table + "\" VALUES (?");
            List<Integer> columns = new ArrayList<>(tr.columns.keySet());
            for (Integer col : columns) {
                create.append(", \"C").append(col).append("\" ").append(sqlType(tr.meta, col, rows));
                insert.append(", ?");
            }
            try (Statement st = conn.createStatement()) {
                st.execute(create.append(')').toString());
            }
            try {
                try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
                    for (int r = 0; r < rows.size(); r++) {
                        ps.setInt(1, r);
                        for (int c = 0; c < columns.size(); c++) {
                            ps.setObject(c + 2, toSql(rows.get(r)[columns.get(c)]));
                        }
                        ps.addBatch();
                    }
                    if (!rows.isEmpty()) {
                        ps.executeBatch();
                    }
                }
                String sql = select + " FROM \"" + table + "\"" + where + " ORDER BY \"RN\"";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (int i = 0; i < tr.paramValues.size(); i++) {
                        ps.setObject(i + 1, toSql(tr.paramValues.get(i)));
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        reader.read(rs, rs.getMetaData());
                    }
                }
            } finally {
                try (Statement st = conn.createStatement()) {
                    st.execute("DROP TABLE \"" + table + "\"");
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("DataSet expression failed: " + e.getMessage(), e);
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd_algo_expr;DB_CLOSE_DELAY=-1");
            try (Statement st = connection.createStatement()) {
                String cls = SqlEval.class.getName();
                st.execute("CREATE ALIAS IF NOT EXISTS ALGO_TO_CHAR FOR \"" + cls + ".toChar\"");
                st.execute("CREATE ALIAS IF NOT EXISTS ALGO_TO_DATE FOR \"" + cls + ".toDate\"");
                st.execute("CREATE ALIAS IF NOT EXISTS ALGO_DATEDIF FOR \"" + cls + ".datedif\"");
            }
        }
        return connection;
    }

    /** TO_CHAR(date, 'yyyy-MM-dd') with a Java date mask. */
    public static String toChar(Timestamp value, String mask) {
        return value == null ? null : new SimpleDateFormat(mask).format(value);
    }

    /** TO_DATE(text, 'yyyy-MM-dd') with a Java date mask. */
    public static Timestamp toDate(String text, String mask) throws ParseException {
        return text == null ? null : new Timestamp(new SimpleDateFormat(mask).parse(text).getTime());
    }

    /** DATEDIF(start, end, unit): whole days (D), months (M) or years (Y) from start to end. */
    public static Long datedif(Timestamp start, Timestamp end, String unit) {
        if (start == null || end == null) {
            return null;
        }
        LocalDate from = start.toLocalDateTime().toLocalDate();
        LocalDate to = end.toLocalDateTime().toLocalDate();
        ChronoUnit chronoUnit = "M".equalsIgnoreCase(unit) ? ChronoUnit.MONTHS
                : "Y".equalsIgnoreCase(unit) ? ChronoUnit.YEARS : ChronoUnit.DAYS;
        return chronoUnit.between(from, to);
    }

    private static String sqlType(RowMeta meta, int col, List<Object[]> rows) {
        DataType type = meta.getField(col).getDataType();
        if (type == DataType.AnyType) {
            for (Object[] row : rows) {
                Object v = row[col];
                if (v != null) {
                    type = v instanceof String || v instanceof Character ? DataType.StringType
                        : v instanceof Long || v instanceof Integer || v instanceof Short ? DataType.LongType
                        : v instanceof Number ? DataType.BigDecimalType
                        : v instanceof Boolean ? DataType.BooleanType
                        : v instanceof Date ? DataType.TimestampType : DataType.AnyType;
                    break;
                }
            }
        }
        switch (type) {
            case StringType:
                return "VARCHAR";
            case IntegerType:
                return "INT";
            case LongType:
                return "BIGINT";
            case BigDecimalType:
                return "NUMERIC(38,10)";
            case BooleanType:
                return "VARCHAR";
            case DateType:
            case TimestampType:
                return "TIMESTAMP";
            default:
                return "JAVA_OBJECT";
        }
    }

    public static DataType toDataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return DataType.StringType;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.AnyType;
        }
    }

    /** A value as the scratch table holds it: booleans as '1'/'0', as the platform stores them. */
    static Object toSql(Object value) {
        if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value;
    }

    /** Converts a value computed by H2 back to the types the rows hold (decimals to at most 10 places). */
    public static Object fromSql(Object value) {
        if (value instanceof Double || value instanceof Float) {
            value = BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            if (d.scale() > 10) {
                d = d.setScale(10, java.math.RoundingMode.HALF_UP);
            }
            d = d.stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof java.time.OffsetDateTime) {
            return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
        }
        return value;
    }

    /**
     * The column names an expression (or a select list) may read: its words outside string literals, except
     * function names, SQL keywords and cast types. A data source can materialise these, then call DataSet.select.
     */
    public static List<String> referencedNames(String expr) {
        List<String> names = new ArrayList<>();
        Translation tr = new Translation(new RowMeta(new kd.bos.algo.Field[0]), null);
        tr.collected = names;
        tr.translate(expr);
        return names;
    }

    /** Rewrites one expression: field names become quoted scratch columns, named parameters become ?. */
    private static final class Translation {
        final RowMeta meta;
        final Map<String, Object> params;
        final Map<Integer, Boolean> columns = new LinkedHashMap<>();
        final List<Object> paramValues = new ArrayList<>();
        List<String> collected;

        Translation(RowMeta meta, Map<String, Object> params) {
            this.meta = meta;
            this.params = params;
        }

        String translate(String expr) {
            StringBuilder out = new StringBuilder();
            String prevWord = "";
            int i = 0;
            int n = expr.length();
            while (i < n) {
                char c = expr.charAt(i);
                if (c == '\'' || c == '"') {
                    int j = i + 1;
                    while (j < n) {
                        if (expr.charAt(j) == c) {
                            if (j + 1 < n && expr.charAt(j + 1) == c) {
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        j++;
                    }
                    out.append(expr, i, Math.min(j + 1, n));
                    i = j + 1;
                    prevWord = "";
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i + 1;
                    while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                            || expr.charAt(j) == '$' || (expr.charAt(j) == '.' && j + 1 < n
                            && (Character.isLetter(expr.charAt(j + 1)) || expr.charAt(j + 1) == '_')))) {
                        j++;
                    }
                    String word = expr.substring(i, j);
                    out.append(word(word, prevWord, expr, i, j));
                    prevWord = word;
                    i = j;
                } else if (Character.isDigit(c)) {
                    int j = i + 1;
                    while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                        j++;
                    }
                    out.append(expr, i, j);
                    i = j;
                    prevWord = "";
                } else {
                    out.append(c);
                    if (!Character.isWhitespace(c)) {
                        prevWord = String.valueOf(c);
                    }
                    i++;
                }
            }
            return out.toString();
        }

        private String word(String word, String prevWord, String expr, int start, int end) {
            if (!"AS".equalsIgnoreCase(prevWord)) {
                int index = meta.getFieldIndex(word, false);
                if (index >= 0) {
                    columns.put(index, Boolean.TRUE);
                    return "\"C" + index + "\"";
                }
                if (params != null && params.containsKey(word)) {
                    paramValues.add(params.get(word));
                    return "?";
                }
            }
            String upper = word.toUpperCase();
            if (collected != null && !"AS".equalsIgnoreCase(prevWord) && nextChar(expr, end) != '('
                    && !KEYWORDS.contains(upper) && !collected.contains(word)
                    && !(word.length() == 1 && ",".equals(prevWord) && nextChar(expr, end) == ')')) {
                collected.add(word);
            }
            if ("AS".equalsIgnoreCase(prevWord)) {
                return "STRING".equals(upper) ? "VARCHAR" : "LONG".equals(upper) ? "BIGINT" : word;
            }
            if ("TO_CHAR".equals(upper) || "TO_DATE".equals(upper)) {
                return "ALGO_" + upper;
            }
            if ("DATEDIF".equals(upper)) {
                return "ALGO_DATEDIF";
            }
            if (word.length() == 1 && ",".equals(prevWord) && "DMY".contains(upper) && nextChar(expr, end) == ')') {
                return "'" + upper + "'";
            }
            return word;
        }

        private static char nextChar(String expr, int from) {
            for (int k = from; k < expr.length(); k++) {
                if (!Character.isWhitespace(expr.charAt(k))) {
                    return expr.charAt(k);
                }
            }
            return 0;
        }
    }
}
