/*
 * Finds goods with status "A" whose fields equal the given filter values, sorts them in memory and
 * returns one page of goods ids.
 */
package kd.scm.mal.business.search.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * 商城商品搜索：在售商品（pmm_prodmanage）按过滤字段取值相等查找，按排序字段排序后分页
 */
public class MalSearchService {

    public MalSearchResult search(MalSearchParam param, Map<String, Object> extParam) {
        QFilter filter = new QFilter("status", "=", "A");
        if (param.getCustomEsFilterFields() != null) {
            for (Map.Entry<String, Object> field : param.getCustomEsFilterFields().entrySet()) {
                filter.and(field.getKey(), "=", field.getValue());
            }
        }
        String sortField = null;
        boolean desc = false;
        // The sort text is a field name, optionally followed by a direction, split on whitespace:
        // "price desc" sorts by price descending, while "price" alone or any second word other
        // than desc sorts ascending.
        if (StringUtils.isNotBlank(param.getSort())) {
            String[] sort = param.getSort().trim().split("\\s+");
            sortField = sort[0];
            desc = sort.length > 1 && "desc".equalsIgnoreCase(sort[1]);
        }
        // Only the id and the sort field are read.
        String selectors = sortField == null || "id".equals(sortField) ? "id" : "id," + sortField;
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("pmm_prodmanage", selectors, filter.toArray()));
        Comparator<DynamicObject> comparator = Comparator.comparingLong(row -> row.getLong("id"));
        if (sortField != null) {
            String field = sortField;
            Comparator<DynamicObject> bySort = (a, b) -> compareValue(a.get(field), b.get(field));
            // Ties fall back to ascending id even when descending, so equal values keep a fixed
            // order.
            comparator = (desc ? bySort.reversed() : bySort).thenComparing(comparator);
        }
        rows.sort(comparator);
        int pageSize = param.getPageSize() > 0 ? param.getPageSize() : rows.size();
        // pageNum counts from zero: pageSize 10 and pageNum 2 give rows 20 to 29. A page past the
        // end is empty, and a pageSize of zero or less returns every row on one page.
        int from = Math.min(Math.max(param.getPageNum(), 0) * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        List<Map<String, Object>> resultData = new ArrayList<>(to - from);
        for (DynamicObject row : rows.subList(from, to)) {
            Map<String, Object> data = new HashMap<>(4);
            data.put("goodsid", row.getLong("id"));
            resultData.add(data);
        }
        return new MalSearchResult(resultData);
    }

    private static int compareValue(Object a, Object b) {
        // Nulls sort after any value, and before it once reversed. Numbers are compared by value,
        // so 10 comes after 9.5 even though "10" sorts first as text.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
