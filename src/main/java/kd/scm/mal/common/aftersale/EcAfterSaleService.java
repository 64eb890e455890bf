/*
 * Cancels after-sale services on one platform through EcGroupApiUtil, passing along the platform
 * code given at construction.
 */
package kd.scm.mal.common.aftersale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;

/**
 * 电商平台售后服务，按平台调用电商接口
 */
public class EcAfterSaleService implements IAfterSaleService {

    private static Log log = LogFactory.getLog(EcAfterSaleService.class);

    private final String platform;

    public EcAfterSaleService(String platform) {
        this.platform = platform;
    }

    @Override
    public List<Long> cancelAfterSale(List<String> orderIds, List<String> serviceIds) {
        // The platform's returned service ids are converted with Long.valueOf, so a non-numeric id
        // throws NumberFormatException; the resulting list is unmodifiable.
        return EcGroupApiUtil.cancelAfterSale(platform, orderIds, serviceIds).stream().map(Long::valueOf).toList();
    }

    @Override
    public void cancelAfterSale(Map<String, String> orderItemIdSkuIdMap, String orderId, String returnType,
            String serviceId) {
        // The map's keys are sent as the order ids, and a null or empty serviceId sends no service
        // id. The ids the platform reports as cancelled are logged, not returned.
        List<String> orderIds = new ArrayList<>(orderItemIdSkuIdMap.keySet());
        List<String> serviceIds = StringUtils.isEmpty(serviceId) ? Collections.emptyList()
                : Collections.singletonList(serviceId);
        List<String> cancelled = EcGroupApiUtil.cancelAfterSale(platform, orderIds, serviceIds);
        log.info("cancelAfterSale " + platform + " " + orderItemIdSkuIdMap + " " + returnType + ": " + cancelled);
    }
}
