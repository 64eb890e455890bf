/*
 * Fills the business type of mall orders that have none. It loads every mall order, keeps those
 * with a blank business type, and lets MalBizFowUtil copy a row's purchase type into them. Only
 * orders that come out with a type are saved, and the saved count is appended to info.
 */
package kd.scm.mal.opplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 商城订单业务类型升级：为没有业务类型的订单按分录采购类型设置业务类型
 */
public class BizTypeUpgradeUtil {

    public static boolean upgrade(String dbKey, StringBuilder info, Collection<Long> orderIds) {
        // The empty filter array loads all mal_order bills, reading just these two fields.
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order",
                "businesstype,entryentity.purtype", new QFilter[0]);
        List<DynamicObject> untypedOrders = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            if (StringUtils.isBlank(order.get("businesstype"))) {
                untypedOrders.add(order);
            }
        }
        int count = 0;
        if (!untypedOrders.isEmpty()) {
            MalBizFowUtil.setBizTypeByPurtype(untypedOrders);
            List<DynamicObject> typedOrders = new ArrayList<>(untypedOrders.size());
            for (DynamicObject order : untypedOrders) {
                // Orders whose rows carry no purchase type stay blank and are not saved, so a
                // later run picks them up again.
                if (StringUtils.isNotBlank(order.get("businesstype"))) {
                    typedOrders.add(order);
                }
            }
            // This counts saved orders, not untyped ones. It stays 0 when no order was untyped.
            count = typedOrders.size();
            if (count > 0) {
                SaveServiceHelper.save(typedOrders.toArray(new DynamicObject[0]));
            }
        }
        info.append(ResManager.loadKDString("已设置{0}张商城订单的业务类型。", "BizTypeUpgradeUtil_0", "scm-mal-opplugin", String.valueOf(count)));
        // Returns true on every path that reaches this point.
        return true;
    }
}
