/*
 * Holds a goods' id, product number, minimum order quantity and its prices: price, tax price, tax
 * rate and ecPrice. It is a plain field holder filled through setters, with no checks or defaults,
 * so each field stays null until it is set.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * The snapshot of a goods checked at save.
 */
public class MalCacheGoodsInfo {

    private Long goodsId;
    private String productNumber;
    private BigDecimal minOrderQty;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    private BigDecimal ecPrice;

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public void setEcPrice(BigDecimal ecPrice) {
        this.ecPrice = ecPrice;
    }
}
