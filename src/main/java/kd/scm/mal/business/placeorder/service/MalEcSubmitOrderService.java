/*
 * Places a mall order on one platform in three steps that share the platform code given at
 * construction. prepareSubmitOrderParam builds the request from the mall order. submitEcOrder
 * sends it through EcGroupApiUtil and matches the answer's skus back to goods ids, and saveEcOrder
 * stores the returned id and states on the platform's local order bill. getOrderStatusFieldKey
 * names the status field that bill uses.
 */
package kd.scm.mal.business.placeorder.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResult;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResultSku;

/**
 * Places a mall order on its e-commerce platform and keeps the local platform order bill.
 */
public class MalEcSubmitOrderService {

    private static final String JD_ORDER = "pbd_jdorder";

    private final String platform;

    public MalEcSubmitOrderService(String platform) {
        this.platform = platform;
    }

    /**
     * The platform's order: each row's sku (the goods number) and qty, with its goods id, the receipt
     * address and the pay type.
     */
    public Map<String, Object> prepareSubmitOrderParam(DynamicObject malOrderDyn) {
        // Goods ids are collected into a set so each goods is read from the cache once, even when
        // several rows share it.
        Set<Long> goodsIds = new HashSet<>();
        for (DynamicObject entry : malOrderDyn.getDynamicObjectCollection("entryentity")) {
            goodsIds.add(entry.getLong("goods_id"));
        }
        Map<Object, DynamicObject> goodsDynMap =
                BusinessDataServiceHelper.loadFromCache(goodsIds.toArray(), "pmm_prodmanage");
        List<Map<String, Object>> skus = new ArrayList<>();
        for (DynamicObject entry : malOrderDyn.getDynamicObjectCollection("entryentity")) {
            DynamicObject goodsDyn = goodsDynMap.get(entry.getLong("goods_id"));
            Map<String, Object> sku = new HashMap<>(4);
            // A goods missing from the cache is sent with an empty sku rather than stopping the
            // build.
            sku.put("sku", goodsDyn == null ? "" : goodsDyn.getString("number"));
            sku.put("qty", entry.getBigDecimal("qty"));
            sku.put("goodsId", entry.getLong("goods_id"));
            skus.add(sku);
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("skus", skus);
        param.put("orderNo", malOrderDyn.getString("billno"));
        param.put("address", malOrderDyn.getString("receipt.address"));
        param.put("payType", malOrderDyn.getString("paytype"));
        return param;
    }

    @SuppressWarnings("unchecked")
    public MalEcSubmitOrderResult submitEcOrder(Map<String, Object> param) {
        Map<String, Object> answer = EcGroupApiUtil.submitOrder(platform, param);
        // Anything but Boolean.TRUE under success, including a missing key or the string "true",
        // throws with the platform's resultMessage.
        if (!Boolean.TRUE.equals(answer.get("success"))) {
            throw new KDBizException(String.valueOf(answer.get("resultMessage")));
        }
        MalEcSubmitOrderResult result = new MalEcSubmitOrderResult((String) answer.get("orderId"),
                (String) answer.get("state"), (String) answer.get("orderState"), (String) answer.get("submitState"));
        // Sent skus map back to goods ids: if two rows carry the same sku, the later goods id
        // wins, and an answer sku never sent gets a null goods id. The answer's taxPrice and
        // taxRate must already be BigDecimal for the casts.
        Map<String, Long> skuToGoodsId = new HashMap<>();
        for (Map<String, Object> sku : (List<Map<String, Object>>) param.get("skus")) {
            skuToGoodsId.put((String) sku.get("sku"), (Long) sku.get("goodsId"));
        }
        for (Map<String, Object> sku : (List<Map<String, Object>>) answer.get("skus")) {
            result.getMalEcSubmitOrderResultSkuList().add(new MalEcSubmitOrderResultSku(
                    skuToGoodsId.get(String.valueOf(sku.get("sku"))), (BigDecimal) sku.get("taxPrice"),
                    (BigDecimal) sku.get("taxRate")));
        }
        return result;
    }

    /**
     * Stores the local platform order bill of the placed order with its states, and returns it.
     */
    public DynamicObject saveEcOrder(MalEcSubmitOrderResult result) {
        String entity = MalNewOrderUtils.getPlatformId(platform);
        DynamicObject ecOrderDyn = BusinessDataServiceHelper.newDynamicObject(entity);
        // The JD bill, used for both JD and JD Pro, stores the order id in number with
        // jdorderstate and jdstate; the other bills use orderid, orderstate, submitstate and
        // state, with porderid set empty.
        if (JD_ORDER.equals(entity)) {
            ecOrderDyn.set("number", result.getEcOrderId());
            ecOrderDyn.set("jdorderstate", result.getOrderState());
            ecOrderDyn.set("jdstate", result.getState());
        } else {
            ecOrderDyn.set("orderid", result.getEcOrderId());
            ecOrderDyn.set("porderid", "");
            ecOrderDyn.set("orderstate", result.getOrderState());
            ecOrderDyn.set("submitstate", result.getSubmitState());
            ecOrderDyn.set("state", result.getState());
        }
        SaveServiceHelper.save(new DynamicObject[] {ecOrderDyn});
        return ecOrderDyn;
    }

    public String getOrderStatusFieldKey() {
        // Follows the same split as saveEcOrder: jdorderstate on the JD bill and orderstate
        // elsewhere, matching the field the order state was saved into.
        return JD_ORDER.equals(MalNewOrderUtils.getPlatformId(platform)) ? "jdorderstate" : "orderstate";
    }
}
