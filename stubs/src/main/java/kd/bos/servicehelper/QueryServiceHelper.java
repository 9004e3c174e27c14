// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat queries on the in-memory store (see host.Query):
// rows keyed by alias or literal path, one row per entry row when the select names entry fields; DataSets are built
// from the same rows (one column per property path) through the algo factory, then take the select's expressions.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Query;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.SqlEval;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return host.DataStore.get().row(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (Query.Hit hit : Query.hits(entityName, new ArrayList<Query.Column>(), filters, orderBys, top)) {
            pks.add(hit.row.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** One raw column per property path the select reads (named by the path); the select's expressions then go to the DataSet. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Query.Column> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<Query.Column> aliases = new ArrayList<>();
        for (String item : AbstractDataSet.splitTopLevel(selectFields == null ? "" : selectFields)) {
            String[] parts = AbstractDataSet.splitAlias(item);
            for (String path : SqlEval.referencedNames(parts[0])) {
                if (!paths.contains(path)) {
                    paths.add(path);
                    columns.add(new Query.Column(path, path));
                }
            }
            if (!parts[0].equals(parts[1])) {
                aliases.add(new Query.Column(parts[0], parts[1]));
            }
        }
        for (Query.Column alias : aliases) {
            if (!paths.contains(alias.alias) && paths.contains(alias.path)) {
                columns.add(alias);
            }
        }
        return rawDataSet(algoKey, entityName, columns, filters, orderBys, top).select(selectFields);
    }

    private static DataSet rawDataSet(String algoKey, String entityName, List<Query.Column> columns, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = Query.query(entityName, columns, filters, orderBys, top);
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(columns.get(i).alias);
            }
            data.add(values);
        }
        // The column types are guessed from the values read: a column whose values are all null
        // stays StringType, and Integer gives way to Long when a Long turns up. The platform
        // instead takes the types from the entity's fields.
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).alias;
            types[i] = DataType.StringType;
            for (Object[] values : data) {
                if (values[i] != null && (types[i] == DataType.StringType || types[i] == DataType.IntegerType && values[i] instanceof Long)) {
                    types[i] = typeOf(values[i]);
                }
            }
            for (Object[] values : data) {
                values[i] = values[i] == null ? blank(types[i]) : coerce(values[i], types[i]);
            }
        }
        return Algo.create(algoKey).createDataSet(data.iterator(), RowMetaFactory.createRowMeta(names, types));
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        } else if (v instanceof Integer) {
            return DataType.IntegerType;
        } else if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        } else if (v instanceof Boolean) {
            return DataType.BooleanType;
        } else if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    private static Object coerce(Object v, DataType type) {
        if (!(v instanceof Number)) {
            return v;
        }
        switch (type) {
            case LongType:
                return ((Number) v).longValue();
            case IntegerType:
                return ((Number) v).intValue();
            case BigDecimalType:
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            default:
                return v;
        }
    }

    /** A database column has a default; an empty number reads as 0. */
    private static Object blank(DataType type) {
        switch (type) {
            case LongType:
                return 0L;
            case IntegerType:
                return 0;
            case BigDecimalType:
                return BigDecimal.ZERO;
            default:
                return null;
        }
    }
}
