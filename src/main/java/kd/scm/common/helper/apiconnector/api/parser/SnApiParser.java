/*
 * Writes order states back to local Suning order bills, pbd_order_sn, matching each bill's orderid
 * to a key of the map.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 苏宁订单
 */
public class SnApiParser {

    /**
     * 按订单号更新苏宁订单状态
     */
    public static void updateSnOrderStatus(Map<String, String> orderIdStatusMap) {
        if (orderIdStatusMap == null || orderIdStatusMap.isEmpty()) {
            return;
        }
        // Only bills whose orderid is a key are loaded, so each gets its own state from the map; a
        // null or empty map returns before any load.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_order_sn", "orderid,orderstate",
            new QFilter[] {new QFilter("orderid", "in", orderIdStatusMap.keySet())});
        for (DynamicObject order : orders) {
            order.set("orderstate", orderIdStatusMap.get(order.getString("orderid")));
        }
        SaveServiceHelper.save(orders);
    }
}
