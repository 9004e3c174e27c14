// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition "property operator value" with and/or nested conditions,
// evaluated here on the store's rows (host.Query walks the property path across header, entry rows and references).
// toString() prints the condition as an SQL-like expression (material.id in (1,2)) that a DataSet can filter on.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps one condition plus the and/or conditions that and() and or() append to this same object,
 * and either evaluates it on store rows or prints it as text. The constructor trims and lowercases
 * the operator, with null becoming "=". of() accepts only one "left operator right" comparison:
 * "?" takes params[0], quoted text becomes a string and numeric text a BigDecimal. test() checks
 * its own condition, then folds the joined ones left to right with no precedence, so A or B and C
 * means (A or B) and C. A numeric property is a constant; otherwise each operator but "not in"
 * holds when any value host.Query finds along the path matches, and in equality and ordering
 * checks a null found value stands for 0, false or "" to suit the other side. toString() brackets
 * the text so far when the joining word changes, and prints an empty in-list as 1 = 0 and booleans
 * as '1' or '0'.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+?)\\s*(=|!=|<>|>=|<=|>|<)\\s*(\\S+)\\s*");
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition written as text; "1!=1" and the like (literal on the left) are constant. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String right = m.group(3);
        Object v = "?".equals(right) && params != null && params.length > 0 ? params[0] : unquote(right);
        return new QFilter(m.group(1), m.group(2), v);
    }

    public static QFilter sqlExpress(String property, String cp, String value) {
        return new QFilter(property, cp, unquote(value));
    }

    private static Object unquote(String text) {
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return Values.toBigDecimal(text) != null ? (Object) Values.toBigDecimal(text) : text;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The and/or conditions joined to this one; with children, also those joined to them. */
    public List<QFilterNest> getNests(boolean withChildren) {
        if (!withChildren) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.filter.getNests(true));
        }
        return all;
    }

    public String toSerializedString() {
        return toString();
    }

    /** Whether the object meets the condition; entry paths hold when any entry row meets them, or the pinned row. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> pinnedRows) {
        boolean result = testOwn(obj, pinnedRows);
        for (QFilterNest nest : nests) {
            result = "or".equals(nest.op) ? result || nest.filter.test(obj, pinnedRows) : result && nest.filter.test(obj, pinnedRows);
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj, Map<String, DynamicObject> pinnedRows) {
        List<Object> found = Values.toBigDecimal(property) != null ? Collections.<Object>singletonList(Values.toBigDecimal(property))
                : host.Query.values(obj, property, pinnedRows);
        switch (cp) {
            case "is null":
                return found.contains(null) || found.contains("");
            case "is not null":
                return found.stream().anyMatch(v -> v != null && !"".equals(v));
            case "not in":
                return found.stream().noneMatch(v -> items().stream().anyMatch(i -> same(v, i)));
            default:
                return found.stream().anyMatch(this::testValue);
        }
    }

    private boolean testValue(Object found) {
        switch (cp) {
            case "=":
                return same(found, value);
            case "!=":
            case "<>":
                return !same(found, value);
            case "in":
                return items().stream().anyMatch(i -> same(found, i));
            case ">":
                return comparable(found) && Values.compare(blank(found, value), value) > 0;
            case ">=":
                return comparable(found) && Values.compare(blank(found, value), value) >= 0;
            case "<":
                return comparable(found) && Values.compare(blank(found, value), value) < 0;
            case "<=":
                return comparable(found) && Values.compare(blank(found, value), value) <= 0;
            case "like":
                return found != null && like(Values.toStr(found));
            case "not like":
                return found == null || !like(Values.toStr(found));
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    /** An empty stored value counts as the blank of the other side (0, false, ""), as a column default would. */
    private static Object blank(Object found, Object other) {
        if (found != null || other == null) {
            return found;
        }
        other = Values.plain(other);
        if (other instanceof Number) {
            return 0;
        }
        return other instanceof Boolean ? Boolean.FALSE : other instanceof Date ? null : "";
    }

    private static boolean same(Object found, Object v) {
        return Values.same(blank(found, v), v);
    }

    private boolean comparable(Object found) {
        return value != null && blank(found, value) != null;
    }

    private boolean like(String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : Values.toStr(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ownText());
        String previous = null;
        for (QFilterNest nest : nests) {
            if (previous != null && !previous.equals(nest.op)) {
                sb.insert(0, '(').append(')');
            }
            String text = nest.filter.toString();
            sb.append(' ').append(nest.op).append(' ').append(nest.filter.nests.isEmpty() ? text : "(" + text + ")");
            previous = nest.op;
        }
        return sb.toString();
    }

    private String ownText() {
        if (cp.equals("is null") || cp.equals("is not null")) {
            return property + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            List<Object> items = items();
            if (items.isEmpty()) {
                return cp.equals("in") ? "1 = 0" : "1 = 1";
            }
            StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(" (");
            for (int i = 0; i < items.size(); i++) {
                sb.append(i > 0 ? "," : "").append(literal(items.get(i)));
            }
            return sb.append(')').toString();
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        v = Values.plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return Values.print(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** One condition joined with and/or. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
