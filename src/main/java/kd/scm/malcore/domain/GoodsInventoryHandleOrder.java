/*
 * Describes one bill that changes goods inventory: the operation name, entity name, bill number,
 * audit date and its goods lines as GoodsInventoryHandleSku items.
 */
package kd.scm.malcore.domain;

import java.util.Date;
import java.util.List;

public class GoodsInventoryHandleOrder {

    private String operationName;
    private String entityName;
    private String billNo;
    private Date auditDate;
    /**
     * The list is stored and returned as given, and is null until set.
     */
    private List<GoodsInventoryHandleSku> skuList;

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public List<GoodsInventoryHandleSku> getSkuList() {
        return skuList;
    }

    public void setSkuList(List<GoodsInventoryHandleSku> skuList) {
        this.skuList = skuList;
    }
}
