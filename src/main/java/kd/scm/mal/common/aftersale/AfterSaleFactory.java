/*
 * Chooses the after-sale service for a goods source: an empty source or self-operated "1" gets
 * null, and any other value gets an EcAfterSaleService for that platform.
 */
package kd.scm.mal.common.aftersale;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class AfterSaleFactory {

    /**
     * 自营（或无平台）没有电商售后服务，返回null
     */
    public static IAfterSaleService getAfterSaleServiceBySource(String source) {
        if (StringUtils.isEmpty(source) || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            return null;
        }
        return new EcAfterSaleService(source);
    }
}
