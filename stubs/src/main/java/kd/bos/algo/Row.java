// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    /** A copy of the row's values in field order (used by RowUtil.toArray). */
    Object[] values();

    default Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    default String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    default Long getLong(int index) {
        Object value = get(index);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }

    default Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    default Integer getInteger(int index) {
        Long value = getLong(index);
        return value == null ? null : value.intValue();
    }

    default Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    default BigDecimal getBigDecimal(int index) {
        Object value = get(index);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    default BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    /** An empty value reads as false, like the platform's stored booleans. */
    default Boolean getBoolean(int index) {
        Object value = get(index);
        if (value == null) {
            return Boolean.FALSE;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    default Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    default Date getDate(int index) {
        return (Date) get(index);
    }

    default Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }
}
