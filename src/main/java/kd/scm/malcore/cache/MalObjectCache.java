/*
 * Keeps one shared cache object per value class in a static map. Each cache holds string-keyed
 * values in its own concurrent map, and get creates the cache for a class on first use and returns
 * the same one afterwards.
 */
package kd.scm.malcore.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One in-JVM cache per value class.
 */
public class MalObjectCache<T> {

    private static final Map<Class<?>, MalObjectCache<?>> CACHES = new ConcurrentHashMap<>();

    private final Map<String, T> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> MalObjectCache<T> get(Class<T> type) {
        // computeIfAbsent is atomic, so two threads asking for the same class get one cache.
        return (MalObjectCache<T>) CACHES.computeIfAbsent(type, k -> new MalObjectCache<T>());
    }

    public void put(String key, T value) {
        values.put(key, value);
    }

    /**
     * Keys that are not present are ignored.
     */
    public void remove(String... keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }
}
