// Stand-in for the host platform's JSON serializer, on json-lib.
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        if (obj instanceof Collection || (obj != null && obj.getClass().isArray())) {
            return JSONArray.fromObject(obj).toString();
        }
        if (obj instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) obj).forEach((k, v) -> map.put(String.valueOf(k), v));
            return JSONObject.fromObject(map).toString();
        }
        return JSONObject.fromObject(obj).toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (List.class.isAssignableFrom(type)) {
            return (T) JSONArray.fromObject(json);
        }
        if (Map.class.isAssignableFrom(type)) {
            return (T) JSONObject.fromObject(json);
        }
        return (T) JSONObject.toBean(JSONObject.fromObject(json), type);
    }
}
