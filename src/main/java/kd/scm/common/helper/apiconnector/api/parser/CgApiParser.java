/*
 * Writes order states back to local procurement-network order bills, pbd_order_cg, keyed by parent
 * order id.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购网订单
 */
public class CgApiParser {

    /**
     * 按父订单号更新采购网订单状态
     */
    public static void updateCgOrderState(Map<String, String> pOrderIdStateMap) {
        if (pOrderIdStateMap == null || pOrderIdStateMap.isEmpty()) {
            return;
        }
        // Every bill whose porderid is a key is loaded, so several child orders sharing one parent
        // all get that parent's state, and one save writes them all.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_order_cg", "porderid,orderstate",
            new QFilter[] {new QFilter("porderid", "in", pOrderIdStateMap.keySet())});
        for (DynamicObject order : orders) {
            order.set("orderstate", pOrderIdStateMap.get(order.getString("porderid")));
        }
        SaveServiceHelper.save(orders);
    }
}
