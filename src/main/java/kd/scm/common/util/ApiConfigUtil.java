/*
 * True only when pur_updateparamconfig holds a record with paramkey cqscmconfig and paramvalue
 * "Y"; any other value or no record gives false.
 */
package kd.scm.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 接口配置
 */
public class ApiConfigUtil {

    public static boolean hasCQScmConfig() {
        return QueryServiceHelper.exists("pur_updateparamconfig",
            new QFilter[] {new QFilter("paramkey", "=", "cqscmconfig").and(new QFilter("paramvalue", "=", "Y"))});
    }
}
