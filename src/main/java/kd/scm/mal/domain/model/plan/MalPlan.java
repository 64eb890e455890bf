/*
 * Moves quantity on mall plan rows from qty into joinqty. The map is keyed by ERP source entry id:
 * one query loads the plans that have any matching row, each matching row is adjusted in memory,
 * and the loaded plans are saved together.
 */
package kd.scm.mal.domain.model.plan;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商城计划
 */
public class MalPlan {

    /**
     * 按ERP来源分录id把数量转入已关联数量，并从未关联数量中扣减
     */
    public static void batchUpdateJoinQtyAndQty(Map<String, BigDecimal> erpSourceEntryIdQtyMap) {
        // Null or empty input returns before any query or save runs.
        if (erpSourceEntryIdQtyMap == null || erpSourceEntryIdQtyMap.isEmpty()) {
            return;
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load("mal_plan",
            "entryentity.erpsourceentryid,entryentity.qty,entryentity.joinqty",
            new QFilter[] {new QFilter("entryentity.erpsourceentryid", "in", erpSourceEntryIdQtyMap.keySet())});
        for (DynamicObject plan : plans) {
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = erpSourceEntryIdQtyMap.get(row.getString("erpsourceentryid"));
                // A loaded plan can also hold rows for other entries; those rows keep their
                // quantities. Keys are matched against getString of the row field.
                if (qty == null) {
                    continue;
                }
                row.set("joinqty", row.getBigDecimal("joinqty").add(qty));
                // With qty 10, joinqty 2 and a mapped amount of 3, the row ends with qty 7 and
                // joinqty 5. Nothing stops qty from going below zero.
                row.set("qty", row.getBigDecimal("qty").subtract(qty));
            }
        }
        if (plans.length > 0) {
            SaveServiceHelper.save(plans);
        }
    }
}
