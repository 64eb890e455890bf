// Stands in for the pmm app's same-goods rule service: rules by goods category kept in the store
// (pmm_goodssamerule {category, autocompare, filterfields, sort}).
package kd.scm.pmm.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.malcore.domain.GoodsSameRule;

public class PmmGoodsSameRuleService {

    public Map<Long, GoodsSameRule> batchGetSameGoodsRuleEsFilterByGoodsIds(Set<?> goodsIds) {
        List<Long> ids = new ArrayList<>(goodsIds.size());
        for (Object goodsId : goodsIds) {
            ids.add(Long.valueOf(String.valueOf(goodsId)));
        }
        DynamicObject[] goodsList = BusinessDataServiceHelper.load("pmm_prodmanage", "category",
            new QFilter("id", "in", ids).toArray());
        List<Long> categoryIds = new ArrayList<>(goodsList.length);
        for (DynamicObject goods : goodsList) {
            categoryIds.add(goods.getLong("category"));
        }
        Map<Long, DynamicObject> rules = new HashMap<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load("pmm_goodssamerule",
            "category,autocompare,filterfields,sort", new QFilter("category", "in", categoryIds).toArray())) {
            rules.put(rule.getLong("category"), rule);
        }
        Map<Long, GoodsSameRule> result = new LinkedHashMap<>(goodsList.length);
        for (DynamicObject goods : goodsList) {
            DynamicObject rule = rules.get(goods.getLong("category"));
            if (rule == null) {
                continue;
            }
            Map<String, Object> esFilterFields = new LinkedHashMap<>(8);
            for (String field : rule.getString("filterfields").split(",")) {
                if (!field.trim().isEmpty()) {
                    Object value = goods.get(field.trim());
                    esFilterFields.put(field.trim(),
                        value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            GoodsSameRule sameRule = new GoodsSameRule();
            sameRule.setAutoCompare(rule.getBoolean("autocompare"));
            sameRule.setEsFilterFields(esFilterFields);
            sameRule.setSort(rule.getString("sort"));
            result.put(goods.getLong("id"), sameRule);
        }
        return result;
    }
}
