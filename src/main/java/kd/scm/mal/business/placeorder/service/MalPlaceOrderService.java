package kd.scm.mal.business.placeorder.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.domain.model.goods.MalGoods;

public class MalPlaceOrderService {

    /**
     * Checks each goods and its qty for placing an order: the goods must be found, the qty must reach
     * its min order qty and, when checkInventory is set, a self-operated goods' qty must not pass its
     * available inventory (a platform keeps its own stock).
     */
    public MalPlaceOrderValidateResult validateGoodsForPlaceOrder(Map<Long, BigDecimal> goodsIdToQtyMap,
            Map<Long, MalGoods> malGoodsMap, boolean checkInventory, long orgId) {
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        // At most one error per goods: missing, then below the min qty, then over inventory; once
        // one check fails, the later ones are skipped.
        for (Map.Entry<Long, BigDecimal> entry : goodsIdToQtyMap.entrySet()) {
            MalGoods malGoods = malGoodsMap.get(entry.getKey());
            BigDecimal qty = entry.getValue();
            // Unknown goods are reported by id, since no product number is available.
            if (malGoods == null) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}不存在。",
                        "MalPlaceOrderService_0", "scm-mal-business", String.valueOf(entry.getKey())));
            } else if (qty.compareTo(malGoods.getMinOrderQty()) < 0) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}的购买数量{1}小于起订量{2}。",
                        "MalPlaceOrderService_1", "scm-mal-business", malGoods.getProductNumber(),
                        qty.stripTrailingZeros().toPlainString(), malGoods.getMinOrderQty().stripTrailingZeros().toPlainString()));
            } else if (checkInventory && !malGoods.isOnPlatform() && qty.compareTo(malGoods.getAvailableQty()) > 0) {
                result.getErrorInfos().add(ResManager.loadKDString("商品{0}的购买数量{1}超过可用库存{2}。",
                        "MalPlaceOrderService_2", "scm-mal-business", malGoods.getProductNumber(),
                        qty.stripTrailingZeros().toPlainString(), malGoods.getAvailableQty().stripTrailingZeros().toPlainString()));
            }
        }
        return result;
    }
}
