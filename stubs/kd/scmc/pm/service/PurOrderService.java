// Stands in for the pm app's purchase order service: default values of new purchase orders.
package kd.scmc.pm.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class PurOrderService {

    public List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
            if (bill.getLong("org") == 0L) {
                bill.set("org", RequestContext.get().getOrgId());
            }
            if (bill.get("bizdate") == null) {
                bill.set("bizdate", new Date());
            }
        }
        return bills;
    }
}
