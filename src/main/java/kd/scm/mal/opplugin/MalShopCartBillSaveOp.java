/*
 * After a shopping-cart save commits, it collects the goods ids of the saved rows that are not
 * self-operated. It publishes them to the pmm_ecgoods.pricemonitor event subscription.
 * onPreparePropertys adds the goods and goodsource fields read here. The event is sent on a pool
 * thread as JSON of the form {"goodsIds":[...]}, and only when at least one id was found.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.enums.ProductSourceEnum;

/**
 * @ClassName: MalShopCartBillSaveOp
 * @Description: 购物车表单保存操作
 */
public class MalShopCartBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("goods");
        fieldKeys.add("goodsource");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Capacity is 2n-1 for n rows, so 3 rows give 5; Math.max keeps it at 0 for an empty save
        // instead of -1, which the constructor would reject.
        List<Long> ecGoodsIds = new ArrayList<>(Math.max(dataEntities.length * 2 - 1, 0));
        for (DynamicObject dynamicObject : dataEntities) {
            // Self-operated rows and rows with no goods are skipped.
            if (!ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(dynamicObject.getString("goodsource")) && dynamicObject.get("goods") != null) {
                Object goods = dynamicObject.get("goods");
                // The goods value may be a loaded object, a string id or a Long id; any other type
                // adds nothing to the list.
                if (goods instanceof DynamicObject) {
                    ecGoodsIds.add(dynamicObject.getDynamicObject("goods").getLong("id"));
                } else if (goods instanceof String) {
                    // A non-numeric string throws NumberFormatException here, after the save has
                    // already committed.
                    ecGoodsIds.add(Long.valueOf((String) goods));
                } else if (goods instanceof Long) {
                    ecGoodsIds.add((Long) goods);
                }
            }
        }

        Map<String, Object> dataMap = new HashMap<>(8);
        dataMap.put("goodsIds", ecGoodsIds);
        // An empty id list sends no event at all.
        if (!ecGoodsIds.isEmpty()) {
            // Runs on a pool thread, so the save returns without waiting for the event
            // subscription call.
            ThreadPools.executeOnce("Http-request-pool-MalShopCartBillSaveOp-EventService",
                    () -> EventServiceHelper.triggerEventSubscribe("pmm_ecgoods.pricemonitor", SerializationUtils.toJsonString(dataMap)));
        }
    }
}
