/*
 * Handles a JSON event raised after mall orders are placed by finding similar goods for the
 * ordered goods, recording price comparisons and marking each order entry with its comparison id
 * and result. handleEvent reads orderIds, goodsIds, orgId and opuserId from the first element of
 * the event's JSON source and fetches same-goods rules from a remote service. It then searches for
 * up to nine other goods per rule and passes the result to
 * IMalCompareService.addComparePriceRecord. getLowPriceGoodsIdByCompareId reads back which goods
 * the comparison records flag, and writeCompareId2OrderByOrderId stores compareid and
 * compareresult on the mal_order entries and saves them. Every early exit, as well as the normal
 * end, returns the event id.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.malcore.domain.GoodsSameRule;

public class MalPlaceOrderMakeOrderEventPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(MalPlaceOrderMakeOrderEventPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("mal_placeorder_makeorder start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        JsonEvent jsonEvent = null;
        if (evt instanceof JsonEvent) {
            jsonEvent = (JsonEvent) evt;
        }
        // Only a JsonEvent is handled; any other event type returns at once.
        if (jsonEvent == null) {
            logger.info("mal_placeorder_makeorder_placeorder_makeorder: evt == null");
            return evt.getEventId();
        }
        String dataSource = evt.getSource();
        // The source is a JSON array, and only its first element, a map, is read.
        List<Object> params = (List<Object>) SerializationUtils.fromJsonString(dataSource, List.class);
        if (params.size() == 0) {
            return evt.getEventId();
        }
        Map<String, Object> dataMap = (Map<String, Object>) params.get(0);
        // Each of orderIds, goodsIds, orgId and opuserId is required, and a missing one ends the
        // handler without any changes.
        if (null == dataMap.get("orderIds")) {
            return evt.getEventId();
        }
        List<Long> orderIds = (List<Long>) dataMap.get("orderIds");
        if (null == dataMap.get("goodsIds")) {
            return evt.getEventId();
        }
        List<Long> goodsIds = (List<Long>) dataMap.get("goodsIds");
        if (null == dataMap.get("orgId")) {
            return evt.getEventId();
        }
        // Going through String.valueOf before parsing accepts the id whether the JSON gives it as
        // a number or as text.
        long orgId = Long.parseLong(String.valueOf(dataMap.get("orgId")));
        if (null == dataMap.get("opuserId")) {
            return evt.getEventId();
        }
        long userId = Long.parseLong(String.valueOf(dataMap.get("opuserId")));
        logger.info("param=" + dataSource);
        // 商品与同类商品的映射
        Map<Long, List<Long>> goodsId_SameKindMap = new HashMap<>(16);
        // An empty goods list would leave the rule service nothing to look up.
        if (goodsIds.size() == 0) {
            return evt.getEventId();
        }
        // The service returns a map from goods id to that goods' same-goods rule, given the
        // de-duplicated goods ids.
        Map<Long, GoodsSameRule> goodsSameRuleMap = (Map<Long, GoodsSameRule>) DispatchServiceHelper
                .invokeBizService(
                        "scm", "pmm",
                        "IPmmGoodsSameRuleService", "batchGetSameGoodsRuleEsFilterByGoodsIds",
                        new Object[]{new HashSet<>(goodsIds)});
        if (null == goodsSameRuleMap || goodsSameRuleMap.size() == 0) {
            return evt.getEventId();
        }
        Collection<GoodsSameRule> values = goodsSameRuleMap.values();
        GoodsSameRule[] goodsSameRules = values.toArray(new GoodsSameRule[0]);
        // Only the first rule the map yields is checked for auto-compare, and that single result
        // decides for the whole batch.
        if (!goodsSameRules[0].isAutoCompare()) {
            return evt.getEventId();
        }
        for (Map.Entry<Long, GoodsSameRule> sameRuleMap : goodsSameRuleMap.entrySet()) {
            GoodsSameRule goodsSameRule = sameRuleMap.getValue();
            long goodsId = sameRuleMap.getKey();
            // Goods whose rule has no ES filter fields get no search and no comparison record.
            if (goodsSameRule.getEsFilterFields() != null && goodsSameRule.getEsFilterFields().size() != 0) {
                MalSearchParam malSearchParam = new MalSearchParam();
                malSearchParam.setCustomEsFilterFields(goodsSameRule.getEsFilterFields());
                malSearchParam.setSort(goodsSameRule.getSort());
                // Page 0 with a size of 10 leaves room for the goods itself plus nine others.
                malSearchParam.setPageNum(0);
                malSearchParam.setPageSize(10);
                // Only the rule's filter fields and sort drive the search; the second argument is
                // passed as null.
                MalSearchResult malSearchResult = MalBusinessFactory
                        .serviceOf(MalSearchService.class)
                        .search(malSearchParam, null);
                List<Map<String, Object>> resultData = malSearchResult.getResultData();
                List<Long> sameKindIds = new ArrayList<>(16);
                for (Map<String, Object> resultDataMap : resultData) {
                    long resGoodsId = Long.parseLong(String.valueOf(resultDataMap.get("goodsid")));
                    // 排除当前商品
                    if (goodsId == resGoodsId) {
                        continue;
                    }
                    sameKindIds.add(resGoodsId);
                    // The list is capped at nine. For example, ten hits that include the goods
                    // itself give nine, and ten hits without it stop at the ninth, dropping the
                    // tenth.
                    if (sameKindIds.size() == 9) {
                        break;
                    }
                }
                // Goods with no other hits are left out, so no comparison is recorded for them.
                if (sameKindIds.size() > 0) {
                    goodsId_SameKindMap.put(goodsId, sameKindIds);
                }
            }
        }
        logger.info("goodsId_SameKindMap=" + SerializationUtils.toJsonString(goodsId_SameKindMap));
        if (goodsId_SameKindMap.size() > 0) {
            // The service returns a map from goods id to the comparison record id made for that
            // goods.
            Map<Long, Long> goodsId_CompareIdMap =
                    ((IMalCompareService) DomainServiceFactory.serviceOf(IMalCompareService.class))
                            .addComparePriceRecord(goodsId_SameKindMap, userId, orgId);
            if (goodsId_CompareIdMap.size() > 0) {
                logger.info("goodsId_CompareIdMap=" + SerializationUtils.toJsonString(goodsId_CompareIdMap));
                // Several goods can share one record id, and the set keeps each id once for the
                // query below.
                Set<Long> compareIds = new HashSet<>(16);
                for (Map.Entry<Long, Long> map : goodsId_CompareIdMap.entrySet()) {
                    compareIds.add(map.getValue());
                }
                Set<Long> lowPriceGoodsIdByCompareId = getLowPriceGoodsIdByCompareId(compareIds);
                logger.info("lowPriceGoodsIdByCompareId=" + SerializationUtils.toJsonString(
                        lowPriceGoodsIdByCompareId));
                // Order entries are matched by goods id, so every entry of these orders that holds
                // a compared goods is updated.
                writeCompareId2OrderByOrderId(lowPriceGoodsIdByCompareId, goodsId_CompareIdMap, orderIds);
            }
        }
        logger.info("mal_placeOrder_makeOrder---end");
        return evt.getEventId();
    }

    private void writeCompareId2OrderByOrderId(
            Set<Long> lowPriceGoodsIdByCompareId, Map<Long, Long> goodsId_compareIdMap, List<Long> orderIds) {
        QFilter qFilter = new QFilter("id", "in", orderIds);
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order",
                "entryentity.goods,entryentity.compareid,entryentity.compareresult",
                qFilter.toArray());
        for (DynamicObject order : orders) {
            DynamicObjectCollection entry = order.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                // Rows without goods are skipped, and rows whose goods got no comparison record
                // keep their current compareid and compareresult.
                if (null != row.get("goods")) {
                    long goodsId = row.getLong("goods.id");
                    if (null != goodsId_compareIdMap.get(goodsId)) {
                        // compareid is stored as text, even though it comes from a long record id.
                        row.set("compareid", String.valueOf(goodsId_compareIdMap.get(goodsId)));
                        // "B" marks an entry whose goods is in the flagged set, and "C" marks
                        // every other compared goods.
                        if (lowPriceGoodsIdByCompareId.contains(goodsId)) {
                            row.set("compareresult", "B");
                        } else {
                            row.set("compareresult", "C");
                        }
                    }
                }
            }
        }
        // The loaded orders are saved only when at least one order was found.
        if (orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
    }

    private Set<Long> getLowPriceGoodsIdByCompareId(
            Set<Long> compareIds) {
        Set<Long> lowerPriceGoodIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", compareIds);
        // Each result row is one comparison entry, because entry fields are selected.
        DynamicObjectCollection mal_compareprice = QueryServiceHelper.query("mal_compareprice",
                "entryentity.isadd,entryentity.compareresult,entryentity.goods", qFilter.toArray());
        for (DynamicObject row : mal_compareprice) {
            boolean isAdd = row.getBoolean("entryentity.isadd");
            String compareresult = row.getString("entryentity.compareresult");
            long goodsId = row.getLong("entryentity.goods");
            // Only entries with isadd true and compareresult "1" add their goods id; all others
            // are ignored.
            if (isAdd) {
                if ("1".equals(compareresult)) {
                    lowerPriceGoodIds.add(goodsId);
                }
            }
        }
        return lowerPriceGoodIds;
    }
}
