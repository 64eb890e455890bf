/*
 * Gives back the return qty held by cancelled after-sale requests. It sums qty per purchase order
 * row and lowers returnqty on those rows, then follows each row's srcbillentryid to the mall order
 * row and lowers its returnqty by the same amount. Purchase orders are saved before mall orders
 * are loaded.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 售后申请工具
 */
public class AfterSaleUtil {

    /**
     * 取消售后申请：把每张申请占用的退货数量（qty）还给采购订单行（poentryid）和对应的商城订单行
     */
    public static void writeBackMalOrderAndPurOrder(DynamicObjectCollection requests) {
        // Requests are grouped by poentryid, skipping empty ids and "0"; for example, two requests
        // on row 101 with qty 2 and 3 give 101 → 5. A null qty fails here, since Map.merge rejects
        // a null value.
        Map<String, BigDecimal> poEntryQty = new HashMap<>();
        for (DynamicObject request : requests) {
            String poEntryId = request.getString("poentryid");
            if (StringUtils.isNotEmpty(poEntryId) && !"0".equals(poEntryId)) {
                poEntryQty.merge(poEntryId, request.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        if (poEntryQty.isEmpty()) {
            return;
        }
        DynamicObject[] purOrders = BusinessDataServiceHelper.load("pur_order",
                "materialentry.returnqty,materialentry.srcbillentryid",
                new QFilter[]{new QFilter("materialentry.id", "in", poEntryQty.keySet())});
        // Loading pur_order brings whole bills, so rows not in the map get a null qty and are left
        // alone. Each row's sum is summed again under its srcbillentryid, so two purchase rows
        // from one mall row add up.
        Map<String, BigDecimal> malEntryQty = new HashMap<>();
        for (DynamicObject purOrder : purOrders) {
            for (DynamicObject row : purOrder.getDynamicObjectCollection("materialentry")) {
                BigDecimal qty = poEntryQty.get(row.getString("id"));
                if (qty != null) {
                    row.set("returnqty", row.getBigDecimal("returnqty").subtract(qty));
                    malEntryQty.merge(row.getString("srcbillentryid"), qty, BigDecimal::add);
                }
            }
        }
        SaveServiceHelper.save(purOrders);
        if (malEntryQty.isEmpty()) {
            return;
        }
        DynamicObject[] malOrders = BusinessDataServiceHelper.load("mal_order", "entryentity.returnqty",
                new QFilter[]{new QFilter("entryentity.id", "in", malEntryQty.keySet())});
        for (DynamicObject malOrder : malOrders) {
            for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = malEntryQty.get(row.getString("id"));
                if (qty != null) {
                    row.set("returnqty", row.getBigDecimal("returnqty").subtract(qty));
                }
            }
        }
        SaveServiceHelper.save(malOrders);
    }
}
