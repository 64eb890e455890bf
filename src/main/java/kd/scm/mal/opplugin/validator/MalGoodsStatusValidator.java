/*
 * Rejects bills whose rows reference goods that are not on sale. validate first gathers the goods
 * ids of every row across all bills and loads those goods in one cached batch. It then collects,
 * per bill, the numbers of loaded goods whose status is not "A", and adds a single error listing
 * them.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each row's goods must be on sale (pmm_prodmanage status "A").
 */
public class MalGoodsStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The set loads each goods once, even when several rows or bills share it.
        Set<Long> goodsIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                goodsIds.add(entry.getLong("goods_id"));
            }
        }
        Map<Object, DynamicObject> goodsDynMap =
                BusinessDataServiceHelper.loadFromCache(goodsIds.toArray(), "pmm_prodmanage");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            List<String> offSaleNumbers = new ArrayList<>();
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject goodsDyn = goodsDynMap.get(entry.getLong("goods_id"));
                // A goods id the cache cannot load is not reported by this check.
                if (goodsDyn != null && !"A".equals(goodsDyn.getString("status"))) {
                    offSaleNumbers.add(goodsDyn.getString("number"));
                }
            }
            // Off-sale numbers G1 and G2 appear as "G1,G2" in one message. A goods used on two
            // rows is listed twice, since the numbers are kept in a list.
            if (!offSaleNumbers.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("商品{0}已下架，不能下单。",
                        "MalGoodsStatusValidator_0", "scm-mal-opplugin", StringUtils.join(offSaleNumbers.toArray(), ",")));
            }
        }
    }
}
