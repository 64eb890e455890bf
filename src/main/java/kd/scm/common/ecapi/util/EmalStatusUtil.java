/*
 * Converts an e-commerce order status into the mall's order status code.
 */
package kd.scm.common.ecapi.util;

import kd.scm.common.enums.JDOrderStatusEnum;

/**
 * 电商状态转换
 */
public class EmalStatusUtil {

    /**
     * 电商订单状态转为商城订单状态
     */
    public static String getNumber(String ecStatus, String statusType, String platform) {
        if (JDOrderStatusEnum.CANCEL.getVal().equals(ecStatus)) {
            return JDOrderStatusEnum.CANCEL.getVal();
        }
        if (JDOrderStatusEnum.CONFIRM.getVal().equals(ecStatus)) {
            return JDOrderStatusEnum.CONFIRM.getVal();
        }
        // Cancel ("0") and confirm ("2") pass through unchanged; any other value, null included,
        // becomes create ("1").
        return JDOrderStatusEnum.CREATE.getVal();
    }
}
