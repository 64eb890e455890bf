/*
 * One goods line of an inventory bill: a goods id, a goods number and a quantity, all null until
 * set.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class GoodsInventoryHandleSku {

    private Long goodsId;
    private String goodsNumber;
    /**
     * Stored as a BigDecimal, so fractional quantities keep their scale.
     */
    private BigDecimal qty;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
