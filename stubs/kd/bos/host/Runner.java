// The host's start: reads one JSON input, seeds the store and the SQL databases, runs the steps and prints the results.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        run(Files.readString(Path.of(args[0]))).forEach(System.out::println);
    }

    public static List<String> run(String json) {
        JSONObject in = JSONObject.fromObject(json);
        Store.clear();
        RequestContext.get().setCurrUserId(in.optLong("user", 1L));
        RequestContext.get().setOrgId(in.optLong("org", 1L));
        JSONObject data = in.optJSONObject("data");
        for (Object entity : data == null ? new JSONArray() : data.names()) {
            for (Object rec : data.getJSONArray((String) entity)) {
                Store.seed(toObject((String) entity, (JSONObject) rec));
            }
        }
        JSONObject sql = in.optJSONObject("sql");
        for (Object route : sql == null ? new JSONArray() : sql.names()) {
            DB.execute(new DBRoute((String) route), "DROP ALL OBJECTS");
            for (Object stmt : sql.getJSONArray((String) route)) {
                DB.execute(new DBRoute((String) route), (String) stmt);
            }
        }
        List<String> out = new ArrayList<>();
        JSONArray steps = in.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            out.add(step(steps.getJSONObject(i)));
            ThreadPools.awaitAll();
        }
        JSONObject show = in.optJSONObject("show");
        if (show != null) {
            for (Object entity : show.optJSONArray("entities") == null ? new JSONArray() : show.getJSONArray("entities")) {
                for (DynamicObject obj : Store.all((String) entity)) {
                    out.add(entity + " " + toJson(obj));
                }
            }
            JSONObject shownSql = show.optJSONObject("sql");
            for (Object route : shownSql == null ? new JSONArray() : shownSql.names()) {
                for (Object select : shownSql.getJSONArray((String) route)) {
                    try (DataSet ds = DB.queryDataSet("Runner", new DBRoute((String) route), (String) select, null)) {
                        for (Row row : ds) {
                            out.add(route + " " + JSONObject.fromObject(row.toMap()));
                        }
                    }
                }
            }
        }
        return out;
    }

    private static String step(JSONObject step) {
        try {
            if (step.has("operate")) {
                String op = step.getString("operate");
                String entity = step.getString("entity");
                List<Object> pks = new ArrayList<>();
                for (Object bill : step.optJSONArray("bills") == null ? new JSONArray() : step.getJSONArray("bills")) {
                    pks.add(toObject(entity, (JSONObject) bill));
                }
                for (Object id : step.optJSONArray("ids") == null ? new JSONArray() : step.getJSONArray("ids")) {
                    pks.add(toValue(id));
                }
                OperateOption option = OperateOption.create();
                JSONObject variables = step.optJSONObject("option");
                for (Object name : variables == null ? new JSONArray() : variables.names()) {
                    option.setVariableValue((String) name, variables.getString((String) name));
                }
                OperationResult result = OperationServiceHelper.executeOperate(op, entity, pks.toArray(), option);
                return "operate " + op + " " + entity + ": "
                    + (result.isSuccess() ? "success" : "failed: " + result.getMessage());
            }
            if (step.has("event")) {
                String number = step.getString("event");
                if (step.has("keys")) {
                    List<String> keys = new ArrayList<>();
                    step.getJSONArray("keys").forEach(k -> keys.add(String.valueOf(k)));
                    EventServiceHelper.raise(new EntityEvent(number, keys));
                } else {
                    EventServiceHelper.triggerEventSubscribe(number, step.getString("source"));
                }
                return "event " + number + ": handled";
            }
            if (step.has("upgrade")) {
                String name = step.getString("upgrade");
                List<IUpgradeService> services = Plugins.create("upgrade." + name);
                UpgradeResult result = services.get(0).beforeExecuteSqlWithResult(null, null, step.optString("dbKey"), null);
                return "upgrade " + name + ": " + (result.isSuccess() ? "success" : "failed: " + result.getErrorInfo())
                    + "; log: " + String.valueOf(result.getLog()).replace("\n", " ");
            }
            if (step.has("push")) {
                List<Object> ids = new ArrayList<>();
                step.getJSONArray("ids").forEach(id -> ids.add(toValue(id)));
                List<DynamicObject> targets = ConvertServiceHelper.push(step.getString("push"), step.getString("target"),
                    ids.toArray());
                return "push " + step.getString("push") + " -> " + step.getString("target") + ": " + targets.size() + " bills";
            }
            return "unknown step: " + step;
        } catch (RuntimeException e) {
            return "step failed: " + e.getMessage();
        }
    }

    private static DynamicObject toObject(String entity, JSONObject rec) {
        DynamicObject obj = new DynamicObject(entity);
        for (Object key : rec.names()) {
            Object value = rec.get(key);
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty()
                    && ((JSONArray) value).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection((String) key);
                ((JSONArray) value).forEach(r -> rows.add(toObject((String) key, (JSONObject) r)));
            } else {
                obj.getValues().put((String) key, value instanceof JSONObject && !((JSONObject) value).isNullObject()
                    ? toObject((String) key, (JSONObject) value) : toValue(value));
            }
        }
        return obj;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).isNullObject() ? null : toObject("ref", (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(v -> list.add(toValue(v)));
            return list;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof JSONNull ? null : value;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject();
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                json.put(k, toJson((DynamicObject) v));
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
                json.put(k, rows);
            } else {
                json.put(k, v instanceof Date || v instanceof BigDecimal ? v.toString() : v == null ? JSONNull.getInstance() : v);
            }
        });
        return json;
    }
}
