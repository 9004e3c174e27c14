// Part of the stand-in platform's host: the lenient value conversions and comparisons that DynamicObject, QFilter
// and the store share (numbers of any type compare by value, dates from text, booleans from "1"/"true").
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    /** A referenced object counts as its primary key. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString().trim());
    }

    /** A date written as yyyy-MM-dd[ HH:mm[:ss]], else null. */
    public static Date parseDate(String s) {
        if (s.length() < 10 || !s.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?(\\.\\d+)?")) {
            return null;
        }
        s = s.replace('T', ' ');
        for (String format : DATE_FORMATS) {
            if (s.length() >= format.length()) {
                try {
                    return new SimpleDateFormat(format).parse(s.substring(0, format.length()));
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        return null;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** Equality by value: numbers and booleans by number, dates by time, the rest as text. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Compares two non-null values by number, date or text, whichever both can be read as. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = toBigDecimal(a);
            BigDecimal db = toBigDecimal(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** Text for printing: plain numbers, dates without a zero time, referenced objects by id. */
    public static String print(Object v) {
        v = plain(v);
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return String.valueOf(v);
    }
}
