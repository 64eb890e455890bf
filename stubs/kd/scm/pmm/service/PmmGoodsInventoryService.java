// Stands in for the pmm app's goods inventory service: locked and current inventory of the goods
// (pmm_prodmanage lockqty, inventoryqty) in the store.
package kd.scm.pmm.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public class PmmGoodsInventoryService {

    public void addGoodsLockInventoryQty(GoodsInventoryHandleParam param) {
        changeQty(param, "lockqty", false);
    }

    public void cancelGoodsLockInventoryQty(GoodsInventoryHandleParam param) {
        changeQty(param, "lockqty", true);
    }

    public void addGoodsCurrentInventoryQty(GoodsInventoryHandleParam param) {
        changeQty(param, "inventoryqty", false);
    }

    private void changeQty(GoodsInventoryHandleParam param, String field, boolean negate) {
        Map<Long, BigDecimal> goodsQty = new HashMap<>(16);
        for (GoodsInventoryHandleOrder order : param.getGoodsInventoryHandleOrderList()) {
            for (GoodsInventoryHandleSku sku : order.getSkuList()) {
                BigDecimal qty = negate ? sku.getQty().negate() : sku.getQty();
                goodsQty.merge(sku.getGoodsId(), qty, BigDecimal::add);
            }
        }
        if (goodsQty.isEmpty()) {
            return;
        }
        DynamicObject[] goodsList = BusinessDataServiceHelper.load("pmm_prodmanage", field,
            new QFilter("id", "in", new ArrayList<>(goodsQty.keySet())).toArray());
        for (DynamicObject goods : goodsList) {
            goods.set(field, goods.getBigDecimal(field).add(goodsQty.get(goods.getLong("id"))));
        }
        SaveServiceHelper.save(goodsList);
    }
}
