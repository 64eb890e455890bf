// Stand-in for the host platform's database of bills: bills by entity name, kept as copies.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();

    private static long nextId = 1L;

    private Store() {
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<>();
        nextId = 1L;
    }

    /** Stored bills of the entity, as copies. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        data.getOrDefault(entity, new LinkedHashMap<>()).values().forEach(obj -> list.add(obj.copy()));
        return list;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        DynamicObject obj = data.getOrDefault(entity, new LinkedHashMap<>()).get(DynamicObject.toBigDecimal(pk).longValue());
        return obj == null ? null : obj.copy();
    }

    /** Puts a seeded bill as it is; later ids start above every seeded id. */
    public static synchronized void seed(DynamicObject obj) {
        keepAbove(obj);
        put(obj);
    }

    /** Gives a new bill and its new entry rows ids, sets the creator of a new bill, and stores a copy. */
    public static synchronized void save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", nextId++);
            obj.set("creator", RequestContext.get().getCurrUserId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextId++);
                    }
                }
            }
        }
        put(obj);
    }

    private static void put(DynamicObject obj) {
        data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(obj.getLong("id"), obj.copy());
    }

    private static void keepAbove(DynamicObject obj) {
        nextId = Math.max(nextId, obj.getLong("id") + 1);
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::keepAbove);
            }
        }
    }

    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        data = snapshot;
    }
}
