/*
 * Sets one status field to the same state on every local JD order bill, pbd_jdorder, whose number
 * is among the given order ids.
 */
package kd.scm.common.helper.apiconnector.api.parser;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 京东订单
 */
public class JdApiParser {

    /**
     * 把京东订单的状态字段field置为state
     */
    public static void updateJdOrderStatus(String field, Set<String> orderIds, String state) {
        if (orderIds == null || orderIds.isEmpty()) {
            return;
        }
        // The field joins the selector so it is loaded before being set and saved.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pbd_jdorder", "number," + field,
            new QFilter[] {new QFilter("number", "in", orderIds)});
        for (DynamicObject order : orders) {
            order.set(field, state);
        }
        SaveServiceHelper.save(orders);
    }
}
