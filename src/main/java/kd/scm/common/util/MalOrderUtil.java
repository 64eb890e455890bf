/*
 * Reports whether the default mall version is in use: false only when a defaultmalversion record
 * with value "N" exists, true otherwise, including when none exists.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城订单参数
 */
public class MalOrderUtil {

    /**
     * 是否默认商城版本：参数defaultmalversion为N时为旧版
     */
    public static boolean getDefaultMalVersion() {
        return !QueryServiceHelper.exists("pur_updateparamconfig",
            new QFilter[] {new QFilter("paramkey", "=", "defaultmalversion").and(new QFilter("paramvalue", "=", "N"))});
    }
}
