/*
 * Maps a platform code to the entity of its local order bill, and reads a bill's platform order id
 * by primary key. getOrderId depends on getPlatformId for the entity, and getSubOrderId returns
 * the same value as getOrderId.
 */
package kd.scm.common.util.mal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 电商平台订单
 */
public class MalNewOrderUtils {

    /**
     * 电商平台的本地订单实体
     */
    public static String getPlatformId(String platform) {
        EcPlatformEnum platformEnum = EcPlatformEnum.fromVal(platform);
        if (platformEnum == null) {
            return null;
        }
        // JD ("2") and JD Pro ("5") share pbd_jdorder; self-operated ("1") reaches default and,
        // like an unknown code, gives null.
        switch (platformEnum) {
            case ECPLATFORM_JD:
            case ECPLATFORM_JDPRO:
                return "pbd_jdorder";
            case ECPLATFORM_SUNING:
                return "pbd_order_sn";
            case ECPLATFORM_XY:
                return "pbd_order_xy";
            case ECPLATFORM_CG:
                return "pbd_order_cg";
            case ECPLATFORM_DL:
                return "pbd_order_dl";
            case ECPLATFORM_XFS:
                return "pbd_order_xfs";
            case ECPLATFORM_ZKH:
                return "pbd_order_zkh";
            default:
                return null;
        }
    }

    /**
     * 本地电商订单对应的电商订单号
     */
    public static String getOrderId(String platform, String pk) {
        String entity = getPlatformId(platform);
        if (entity == null || StringUtils.isBlank(pk)) {
            return null;
        }
        // The JD bill keeps the platform order id in number, the others in orderid. pk must be a
        // decimal long, or parseLong throws NumberFormatException; no matching bill gives null.
        String field = "pbd_jdorder".equals(entity) ? "number" : "orderid";
        DynamicObject order = QueryServiceHelper.queryOne(entity, field,
            new QFilter[] {new QFilter("id", "=", Long.parseLong(pk))});
        return order == null ? null : order.getString(field);
    }

    /**
     * 京东子订单号
     */
    public static String getSubOrderId(String platform, String pk) {
        return getOrderId(platform, pk);
    }
}
