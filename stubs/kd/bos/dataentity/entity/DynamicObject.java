// Stand-in for the host platform's data object: a map of values that knows its entity name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final DataEntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DataEntityType(entityName);
    }

    public DataEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return path.endsWith("_id") ? idOf(values.get(path.substring(0, path.length() - 3))) : null;
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !values.containsKey(key)) {
            String ref = key.substring(0, key.length() - 3);
            Object current = values.get(ref);
            if (!(current instanceof DynamicObject && sameValue(idOf(current), value))) {
                values.put(ref, value);
            }
            return;
        }
        values.put(key, value);
    }

    public String getString(String path) {
        Object v = get(path);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(idOf(v));
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String path) {
        return toBigDecimal(get(path)).longValue();
    }

    public int getInt(String path) {
        return toBigDecimal(get(path)).intValue();
    }

    public BigDecimal getBigDecimal(String path) {
        return toBigDecimal(get(path));
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String path) {
        Object v = get(path);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection();
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return v;
    }

    public static Object idOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = idOf(v);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean sameValue(Object a, Object b) {
        a = idOf(a);
        b = idOf(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
