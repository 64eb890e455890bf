package kd.scm.malcore.cache;

import kd.bos.context.RequestContext;

public class CacheKeyHelper {

    /**
     * The key of a value kept for the current request: its trace id and the given key.
     */
    public static String keyForTrace(String key) {
        // The trace id prefix keeps keys of different requests apart, e.g. trace t1 and key k give
        // "t1_k".
        return RequestContext.get().getTraceId() + "_" + key;
    }
}
