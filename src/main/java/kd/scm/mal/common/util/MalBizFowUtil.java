package kd.scm.mal.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class MalBizFowUtil {

    /**
     * Sets each order's business type to the purchase type of its first row that has one; an order whose
     * rows have none keeps its business type.
     */
    public static void setBizTypeByPurtype(List<DynamicObject> malOrderDyns) {
        for (DynamicObject malOrderDyn : malOrderDyns) {
            // Rows are read in order and break keeps the first non-blank purtype, so later rows
            // never override it.
            for (DynamicObject entry : malOrderDyn.getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotBlank(entry.get("purtype"))) {
                    malOrderDyn.set("businesstype", entry.get("purtype"));
                    break;
                }
            }
        }
    }
}
