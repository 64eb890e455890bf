/*
 * Loads one local mall order by primary key, reading only orderid and porderid, from the entity
 * the platform maps to. It returns null when the platform has no entity or no row matches.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class MalPlaceOrderUtils {

    /**
     * 本地电商订单
     */
    public static DynamicObject getOrderDyn(String pk, String platform) {
        String entity = MalNewOrderUtils.getPlatformId(platform);
        if (entity == null) {
            return null;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric pk.
        DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "orderid,porderid",
            new QFilter[] {new QFilter("id", "=", Long.parseLong(pk))});
        return orders.length > 0 ? orders[0] : null;
    }
}
