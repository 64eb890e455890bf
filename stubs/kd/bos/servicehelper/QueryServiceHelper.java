// Stand-in for the host platform's queries: flat rows, one a bill or one an entry row when a selector names an entry path.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        String[] sels = selectors.split(",");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : Store.all(entity)) {
            String entryKey = null;
            for (String sel : sels) {
                String path = sel.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && bill.getValues().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entryKey = path.substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (entryKey != null) {
                rows.addAll(bill.getDynamicObjectCollection(entryKey));
            }
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (QFilter.testAll(filters, bill, row, entryKey)) {
                    result.add(flat(entity, sels, bill, row, entryKey));
                }
            }
        }
        return result;
    }

    private static DynamicObject flat(String entity, String[] sels, DynamicObject bill, DynamicObject row, String entryKey) {
        DynamicObject flat = new DynamicObject(entity);
        for (String sel : sels) {
            String[] parts = sel.trim().split("\\s+");
            String path = parts[0];
            Object v = row != null && path.startsWith(entryKey + ".")
                ? row.get(path.substring(entryKey.length() + 1)) : bill.get(path);
            if (!(v instanceof DynamicObjectCollection)) {
                flat.getValues().put(parts[parts.length - 1], DynamicObject.idOf(v));
            }
        }
        return flat;
    }

    public static DynamicObject queryOne(String entity, String selectors, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectors, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters).length > 0;
    }

    /**
     * algoKey and orderBy are ignored in this stub, so rows keep store order; the platform sorts
     * by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : query(entity, selectors, filters)) {
            rows.add(new Row(obj.getValues()));
        }
        return new DataSet(rows);
    }
}
