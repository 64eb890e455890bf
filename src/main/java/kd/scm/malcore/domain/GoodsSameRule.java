/*
 * Holds a same-kind goods rule: an autoCompare flag, a map of filter fields and a sort value. It
 * applies no defaults, so the map and sort are null and autoCompare is false until set.
 */
package kd.scm.malcore.domain;

import java.util.Map;

public class GoodsSameRule {

    private boolean autoCompare;
    private Map<String, Object> esFilterFields;
    private String sort;

    public boolean isAutoCompare() {
        return autoCompare;
    }

    public void setAutoCompare(boolean autoCompare) {
        this.autoCompare = autoCompare;
    }

    public Map<String, Object> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(Map<String, Object> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
