/*
 * Price of one goods in a platform's order answer: the local goods id, tax price and tax rate.
 */
package kd.scm.mal.business.placeorder.entity;

import java.math.BigDecimal;

public class MalEcSubmitOrderResultSku {

    /**
     * Null when the platform's sku did not match any sku sent in the order.
     */
    private Long goodsId;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;

    public MalEcSubmitOrderResultSku(Long goodsId, BigDecimal taxPrice, BigDecimal taxRate) {
        this.goodsId = goodsId;
        this.taxPrice = taxPrice;
        this.taxRate = taxRate;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }
}
