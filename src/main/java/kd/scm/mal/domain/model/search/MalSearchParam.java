/*
 * Carries a goods search request: a map of custom filter fields, a sort value, and the page number
 * and size. No defaults or checks are applied, so pageNum and pageSize are 0 until set.
 */
package kd.scm.mal.domain.model.search;

import java.util.Map;

/**
 * 商城商品搜索参数
 */
public class MalSearchParam {
    private Map<String, Object> customEsFilterFields;
    private String sort;
    private int pageNum;
    private int pageSize;

    public Map<String, Object> getCustomEsFilterFields() {
        return customEsFilterFields;
    }

    public void setCustomEsFilterFields(Map<String, Object> customEsFilterFields) {
        this.customEsFilterFields = customEsFilterFields;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
