/*
 * Stand-in for the host platform's query filter. The stand-in store really evaluates it: =, !=, <,
 * >, <=, >=, in, not in, like, is null, is not null, and/or, dotted paths through references, and
 * entries and multi-valued fields (a match on any of their values; the conditions on one entry's
 * fields on the same entry row).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        nest.forEach(n -> copy.nest.add(new Object[]{n[0], ((QFilter) n[1]).copy()}));
        return copy;
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        String entry = entryOf(filters, row);
        if (entry != null) {
            // the conditions on an entry's fields hold on one and the same entry row, as in the
            // host's join of the entry
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                DynamicObject one = new DynamicObject(row.getDynamicObjectType());
                one.values().putAll(row.values());
                one.values().put(entry, entryRow);
                if (matchAll(filters, one)) {
                    return true;
                }
            }
            return false;
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The first entry of the row (not a multi-basedata field) whose fields the filters read. */
    private static String entryOf(QFilter[] filters, DynamicObject row) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> f.addTo(all));
        }
        for (QFilter filter : all) {
            int dot = filter.property.indexOf('.');
            Object value = dot < 0 ? null : row.values().get(filter.property.substring(0, dot));
            if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                && !((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")) {
                return filter.property.substring(0, dot);
            }
        }
        return null;
    }

    private void addTo(List<QFilter> all) {
        all.add(this);
        nest.forEach(n -> ((QFilter) n[1]).addTo(all));
    }

    /** Whether the row matches: this condition, then each and/or in the order they were added. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        if ("1".equals(property) && "=".equals(cp)) {
            return String.valueOf(value).equals("1");
        }
        List<Object> values = new ArrayList<>();
        kd.bos.stub.Store.collect(row, property, values);
        if (values.isEmpty()) {
            values.add(null);
        }
        switch (cp) {
            case "is null":
                return values.stream().allMatch(QFilter::isEmpty);
            case "is not null":
                return values.stream().anyMatch(v -> !isEmpty(v));
            case "=":
                return values.stream().anyMatch(v -> equal(v, value));
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> equal(v, value));
            case "in":
                return values.stream().anyMatch(v -> options().stream().anyMatch(o -> equal(v, o)));
            case "not in":
                return values.stream().noneMatch(v -> options().stream().anyMatch(o -> equal(v, o)));
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return values.stream().anyMatch(v -> v != null && String.valueOf(v).matches(pattern));
            case "<":
                return values.stream().anyMatch(v -> v != null && compare(v, value) < 0);
            case "<=":
                return values.stream().anyMatch(v -> v != null && compare(v, value) <= 0);
            case ">":
                return values.stream().anyMatch(v -> v != null && compare(v, value) > 0);
            case ">=":
                return values.stream().anyMatch(v -> v != null && compare(v, value) >= 0);
            default:
                throw new IllegalArgumentException("compare type not supported: " + cp);
        }
    }

    private Collection<?> options() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L && !(v instanceof BigDecimal));
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Numbers as numbers, dates as dates, anything else as text; nulls first. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Number && b instanceof Number
            || a instanceof Number && isNumber(b) || b instanceof Number && isNumber(a)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    private static boolean isNumber(Object v) {
        return v != null && String.valueOf(v).matches("-?\\d+(\\.\\d+)?");
    }

    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nest.forEach(n -> text.append(' ').append(n[0]).append(' ').append(n[1]));
        return text.toString();
    }
}
