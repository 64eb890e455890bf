// Stand-in for the host platform's query filter: "=", "!=" and "in", joined with and().
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the bill matches; with a row, paths into entryKey are read from that row only. */
    public boolean test(DynamicObject bill, DynamicObject row, String entryKey) {
        for (QFilter f : ands) {
            if (!f.test(bill, row, entryKey)) {
                return false;
            }
        }
        int dot = property.indexOf('.');
        if (dot > 0 && bill.getValues().get(property.substring(0, dot)) instanceof DynamicObjectCollection) {
            String rest = property.substring(dot + 1);
            if (row != null && property.startsWith(entryKey + ".")) {
                return compare(row.get(rest));
            }
            for (DynamicObject r : bill.getDynamicObjectCollection(property.substring(0, dot))) {
                if (compare(r.get(rest))) {
                    return true;
                }
            }
            return false;
        }
        return compare(bill.get(property));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject bill, DynamicObject row, String entryKey) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(bill, row, entryKey)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return DynamicObject.sameValue(actual, value);
            case "!=":
                return !DynamicObject.sameValue(actual, value);
            case "in":
                for (Object v : values()) {
                    if (DynamicObject.sameValue(actual, v)) {
                        return true;
                    }
                }
                return false;
            default:
                // Only "=", "!=" and "in" are handled in this stub; any other comparison, such as
                // ">" or "like", throws, while the platform's QFilter supports these.
                throw new UnsupportedOperationException(cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
