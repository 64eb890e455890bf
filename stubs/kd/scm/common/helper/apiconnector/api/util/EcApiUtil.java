// Stands in for the e-commerce platforms' servers: per-platform order reads on the platform records
// kept in the store (ec_order).
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {

    public static Map<String, Object> JdChildOrder(String orderId, String platform) {
        DynamicObject order = EcGroupApiUtil.loadOrder(platform, orderId);
        Map<String, Object> result = new HashMap<>(4);
        if (order == null) {
            result.put("success", Boolean.FALSE);
            result.put("resultMessage", "order " + orderId + " not found");
            return result;
        }
        result.put("success", Boolean.TRUE);
        result.put("result", EcGroupApiUtil.detailOf(order));
        return result;
    }

    public static Map<String, String> getSnOrderStatusMap(String orderId) {
        return EcGroupApiUtil.fieldByOrderId(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), List.of(orderId),
            "orderstate", true);
    }

    public static Map<String, Object> getXyOrderDetail(String orderId) {
        DynamicObject order = EcGroupApiUtil.loadOrder(EcPlatformEnum.ECPLATFORM_XY.getVal(), orderId);
        return order == null ? null : EcGroupApiUtil.detailOf(order);
    }

    public static Map<String, String> batchGetCgOrderStatusMap(Set<String> orderIds) {
        return EcGroupApiUtil.fieldByOrderId(EcPlatformEnum.ECPLATFORM_CG.getVal(), orderIds, "orderstate", false);
    }
}
