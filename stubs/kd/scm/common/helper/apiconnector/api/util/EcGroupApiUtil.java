// Stands in for the e-commerce platforms' servers: orders, after-sale services and prices kept as
// platform records in the store (ec_order, ec_afsservice, ec_price).
package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcGroupApiUtil {

    public static Map<String, Boolean> cancelEcOrder(Map<String, String> platformOrderIds) {
        Map<String, Boolean> result = new HashMap<>(platformOrderIds.size());
        platformOrderIds.forEach((platform, orderId) -> result.put(platform, cancelOrder(platform, orderId)));
        return result;
    }

    public static Map<String, Object> getEcOrderDetail(String orderId, String platform) {
        DynamicObject order = loadOrder(platform, orderId);
        Map<String, Object> result = new HashMap<>(1);
        result.put(platform, order == null ? null : detailOf(order));
        return result;
    }

    public static Map<String, Object> getEcOrderStatusMap(String orderId, String platform) {
        Map<String, Object> result = new HashMap<>(1);
        if (loadOrder(platform, orderId) != null) {
            result.put(platform, fieldByOrderId(platform, List.of(orderId), "state", true));
        }
        return result;
    }

    public static Map<String, Object> submitOrder(String platform, Map<String, Object> param) {
        List<Map<String, Object>> skus = (List<Map<String, Object>>) param.get("skus");
        List<String> skuNumbers = new ArrayList<>(skus.size());
        for (Map<String, Object> sku : skus) {
            skuNumbers.add(String.valueOf(sku.get("sku")));
        }
        Map<String, DynamicObject> prices = loadPrices(platform, skuNumbers);
        Map<String, Object> result = new HashMap<>(8);
        for (String sku : skuNumbers) {
            if (!prices.containsKey(sku)) {
                result.put("success", Boolean.FALSE);
                result.put("resultMessage", "sku " + sku + " is not sold on platform " + platform);
                return result;
            }
        }
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("ec_order");
        order.set("platform", platform);
        order.set("parentid", "");
        order.set("state", "1");
        order.set("orderstate", "1");
        order.set("submitstate", "1");
        order.set("cancelled", Boolean.FALSE);
        DynamicObjectCollection rows = order.getDynamicObjectCollection("entryentity");
        for (Map<String, Object> sku : skus) {
            String number = String.valueOf(sku.get("sku"));
            DynamicObject price = prices.get(number);
            DynamicObject row = rows.addNew();
            row.set("sku", number);
            row.set("qty", new BigDecimal(String.valueOf(sku.get("qty"))));
            row.set("price", price.getBigDecimal("price"));
            row.set("taxrate", price.getBigDecimal("taxrate"));
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        String orderId = EcPlatformEnum.fromVal(platform).name().substring("ECPLATFORM_".length()) + order.getLong("id");
        order.set("orderid", orderId);
        SaveServiceHelper.save(new DynamicObject[] {order});
        result.putAll(detailOf(order));
        result.put("success", Boolean.TRUE);
        return result;
    }

    public static Map<String, BigDecimal> getPrice(String platform, Collection<String> skus) {
        Map<String, BigDecimal> result = new HashMap<>(skus.size());
        loadPrices(platform, skus).forEach((sku, price) -> result.put(sku, price.getBigDecimal("price")));
        return result;
    }

    public static List<String> cancelAfterSale(String platform, List<String> orderIds, List<String> serviceIds) {
        QFilter filter = new QFilter("platform", "=", platform).and("serviceid", "in", serviceIds);
        DynamicObject[] services = BusinessDataServiceHelper.load("ec_afsservice", "serviceid,orderid,cancelled",
            filter.toArray());
        List<String> cancelled = new ArrayList<>(services.length);
        List<DynamicObject> changed = new ArrayList<>(services.length);
        for (DynamicObject service : services) {
            if (service.getBoolean("cancelled")
                    || orderIds != null && !orderIds.isEmpty() && !orderIds.contains(service.getString("orderid"))) {
                continue;
            }
            service.set("cancelled", Boolean.TRUE);
            cancelled.add(service.getString("serviceid"));
            changed.add(service);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return cancelled;
    }

    static boolean cancelOrder(String platform, String orderId) {
        DynamicObject order = loadOrder(platform, orderId);
        if (order == null || order.getBoolean("cancelled")) {
            return false;
        }
        List<DynamicObject> orders = new ArrayList<>();
        orders.add(order);
        QFilter childFilter = new QFilter("platform", "=", platform).and("parentid", "=", orderId);
        for (DynamicObject child : BusinessDataServiceHelper.load("ec_order", "orderstate,cancelled",
            childFilter.toArray())) {
            orders.add(child);
        }
        for (DynamicObject each : orders) {
            each.set("cancelled", Boolean.TRUE);
            each.set("orderstate", "0");
        }
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        return true;
    }

    static DynamicObject loadOrder(String platform, String orderId) {
        QFilter filter = new QFilter("platform", "=", platform).and("orderid", "=", orderId);
        DynamicObject[] orders = BusinessDataServiceHelper.load("ec_order",
            "orderid,parentid,state,orderstate,submitstate,cancelled,entryentity", filter.toArray());
        return orders.length == 0 ? null : orders[0];
    }

    static Map<String, Object> detailOf(DynamicObject order) {
        Map<String, Object> detail = new LinkedHashMap<>(16);
        detail.put("orderId", order.getString("orderid"));
        detail.put("parentId", order.getString("parentid"));
        detail.put("state", order.get("state"));
        detail.put("orderState", order.get("orderstate"));
        detail.put("submitState", order.get("submitstate"));
        detail.put("cancelled", order.getBoolean("cancelled"));
        List<Map<String, Object>> skus = new ArrayList<>();
        for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> sku = new LinkedHashMap<>(8);
            sku.put("sku", row.getString("sku"));
            sku.put("qty", row.getBigDecimal("qty"));
            sku.put("taxPrice", row.getBigDecimal("price"));
            sku.put("taxRate", row.getBigDecimal("taxrate"));
            skus.add(sku);
        }
        detail.put("skus", skus);
        return detail;
    }

    /**
     * orderId -> field of the given orders, and of their child orders when withChildren is set.
     */
    static Map<String, String> fieldByOrderId(String platform, Collection<String> orderIds, String field,
            boolean withChildren) {
        Map<String, String> result = new HashMap<>(16);
        String selectors = "orderid," + field;
        QFilter filter = new QFilter("platform", "=", platform).and("orderid", "in", orderIds);
        for (DynamicObject row : QueryServiceHelper.query("ec_order", selectors, filter.toArray())) {
            result.put(row.getString("orderid"), row.getString(field));
        }
        if (withChildren) {
            QFilter childFilter = new QFilter("platform", "=", platform).and("parentid", "in", orderIds);
            for (DynamicObject row : QueryServiceHelper.query("ec_order", selectors, childFilter.toArray())) {
                result.put(row.getString("orderid"), row.getString(field));
            }
        }
        return result;
    }

    private static Map<String, DynamicObject> loadPrices(String platform, Collection<String> skus) {
        QFilter filter = new QFilter("platform", "=", platform).and("sku", "in", skus);
        Map<String, DynamicObject> prices = new HashMap<>(skus.size());
        for (DynamicObject price : QueryServiceHelper.query("ec_price", "sku,price,taxrate", filter.toArray())) {
            prices.put(price.getString("sku"), price);
        }
        return prices;
    }
}
