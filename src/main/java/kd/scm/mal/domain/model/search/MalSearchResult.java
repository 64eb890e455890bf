/*
 * Wraps the rows of a goods search as a list of field maps. The list is stored and returned as
 * given, without copying.
 */
package kd.scm.mal.domain.model.search;

import java.util.List;
import java.util.Map;

/**
 * 商城商品搜索结果：每行含 goodsid
 */
public class MalSearchResult {
    private List<Map<String, Object>> resultData;

    public MalSearchResult(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }
}
