// Stands in for the pur app's purchase order service: purchase orders (pur_order) in the store.
package kd.scm.pur.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurOrderService {

    public void cancelOrderUpdateStatus(Collection<String> malOrderEntryIds) {
        Set<String> ids = new HashSet<>(malOrderEntryIds);
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
            "materialentry.srcbillentryid,materialentry.cancelstatus",
            new QFilter("materialentry.srcbillentryid", "in", ids).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                if (ids.contains(row.getString("srcbillentryid"))) {
                    row.set("cancelstatus", "B");
                }
            }
        }
        if (orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
    }
}
