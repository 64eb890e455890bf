package kd.scm.mal.common.aftersale;

import java.util.List;
import java.util.Map;

/**
 * 电商平台售后服务
 */
public interface IAfterSaleService {

    /**
     * 京东、京东慧采：按订单号和服务单号取消售后，返回取消成功的服务单号
     */
    List<Long> cancelAfterSale(List<String> orderIds, List<String> serviceIds);

    /**
     * 其他平台：通过平台订单取消售后
     */
    void cancelAfterSale(Map<String, String> orderItemIdSkuIdMap, String orderId, String returnType, String serviceId);
}
