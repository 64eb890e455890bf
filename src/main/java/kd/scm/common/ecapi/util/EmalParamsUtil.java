/*
 * Reads which e-commerce platforms have been opened, from the admission records in mal_ecadmit.
 */
package kd.scm.common.ecapi.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电商准入参数
 */
public class EmalParamsUtil {

    /**
     * 已开通的电商平台
     */
    public static List<String> getOpenedEmalNumberList() {
        // Returns distinct codes in query order: only records with openstatus "2" are read, and
        // the contains check drops a platform named by several records.
        List<String> platforms = new ArrayList<>(16);
        for (DynamicObject admit : QueryServiceHelper.query("mal_ecadmit", "platform",
            new QFilter[] {new QFilter("openstatus", "=", "2")})) {
            String platform = admit.getString("platform");
            if (!platforms.contains(platform)) {
                platforms.add(platform);
            }
        }
        return platforms;
    }
}
