/*
 * Wraps the bills of one inventory request as a list of GoodsInventoryHandleOrder, each with its
 * own goods lines.
 */
package kd.scm.malcore.domain;

import java.util.List;

public class GoodsInventoryHandleParam {

    /**
     * Null until set.
     */
    private List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList;

    public List<GoodsInventoryHandleOrder> getGoodsInventoryHandleOrderList() {
        return goodsInventoryHandleOrderList;
    }

    public void setGoodsInventoryHandleOrderList(List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList) {
        this.goodsInventoryHandleOrderList = goodsInventoryHandleOrderList;
    }
}
