/*
 * Creates one price comparison bill per goods key and saves all bills in one call. It loads the
 * goods and all their same-kind goods in a single cached batch, adds a row for each loaded goods,
 * and marks the rows with the lowest tax price. The result maps each key goods to the id of its
 * saved bill; keys whose goods cannot be loaded get no entry.
 */
package kd.scm.mal.domain.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 比价记录：一张比价单含本商品（isadd）与各同类商品的含税价，最低价行 compareresult 为 "1"
 */
public class MalCompareService implements IMalCompareService {

    @Override
    public Map<Long, Long> addComparePriceRecord(Map<Long, List<Long>> goodsSameKindMap, long userId, long orgId) {
        // This is the union of the keys and all same-kind ids, so a goods that appears in several
        // lists is loaded once.
        Set<Long> goodsIds = new HashSet<>(goodsSameKindMap.keySet());
        for (List<Long> sameKindIds : goodsSameKindMap.values()) {
            goodsIds.addAll(sameKindIds);
        }
        Map<Object, DynamicObject> goodsMap = BusinessDataServiceHelper.loadFromCache(goodsIds.toArray(), "pmm_prodmanage");
        Map<Long, DynamicObject> billMap = new HashMap<>(goodsSameKindMap.size());
        for (Map.Entry<Long, List<Long>> sameKind : goodsSameKindMap.entrySet()) {
            // A key goods that cannot be loaded gets no bill.
            if (goodsMap.get(sameKind.getKey()) == null) {
                continue;
            }
            // The key goods comes first. If it also appears in its own same-kind list, it gets a
            // second row, and both rows have isadd true.
            List<Long> rowGoodsIds = new ArrayList<>(sameKind.getValue().size() + 1);
            rowGoodsIds.add(sameKind.getKey());
            rowGoodsIds.addAll(sameKind.getValue());
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("mal_compareprice");
            bill.set("org", orgId);
            bill.set("user", userId);
            bill.set("goods", sameKind.getKey());
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
            BigDecimal lowest = null;
            for (Long goodsId : rowGoodsIds) {
                DynamicObject goods = goodsMap.get(goodsId);
                // Same-kind ids that cannot be loaded are skipped, so a bill may have fewer rows
                // than ids.
                if (goods == null) {
                    continue;
                }
                DynamicObject row = entry.addNew();
                row.set("goods", goodsId);
                row.set("isadd", goodsId.equals(sameKind.getKey()));
                row.set("price", goods.getBigDecimal("price"));
                row.set("taxprice", goods.getBigDecimal("taxprice"));
                // Tax prices 12.00, 10.50 and 10.5 give a lowest of 10.50. compareTo ignores
                // scale, so 10.5 does not replace it, and the marking below flags both rows.
                if (lowest == null || goods.getBigDecimal("taxprice").compareTo(lowest) < 0) {
                    lowest = goods.getBigDecimal("taxprice");
                }
            }
            // lowest is non-null here because the key goods always adds a row. Marking waits until
            // every row is seen, and ties all get "1".
            for (DynamicObject row : entry) {
                if (row.getBigDecimal("taxprice").compareTo(lowest) == 0) {
                    row.set("compareresult", "1");
                }
            }
            billMap.put(sameKind.getKey(), bill);
        }
        Map<Long, Long> goodsCompareIdMap = new HashMap<>(billMap.size());
        // With no bills, nothing is saved and the result is empty.
        if (billMap.isEmpty()) {
            return goodsCompareIdMap;
        }
        SaveServiceHelper.save(billMap.values().toArray(new DynamicObject[0]));
        for (Map.Entry<Long, DynamicObject> bill : billMap.entrySet()) {
            // Ids are read from the same bill objects after the save call.
            goodsCompareIdMap.put(bill.getKey(), bill.getValue().getLong("id"));
        }
        return goodsCompareIdMap;
    }
}
