package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;

/**
 * A goods to build for an order row; the platform's price is asked when queryPriceFromApi is set.
 */
public class MalMatGoodsInitParam {

    /**
     * Primitive long, so an unset id reads as 0, never null.
     */
    private long goodsId;
    private boolean queryPriceFromApi;

    public static MalMatGoodsInitParam buildGeneralParam(long goodsId, String platform, BigDecimal qty,
            String address, long depOrgId) {
        // queryPriceFromApi starts false; set it so MalGoods.batchInstance asks the platform for
        // this goods' price.
        MalMatGoodsInitParam param = new MalMatGoodsInitParam();
        param.goodsId = goodsId;
        return param;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public boolean isQueryPriceFromApi() {
        return queryPriceFromApi;
    }

    public void setQueryPriceFromApi(boolean queryPriceFromApi) {
        this.queryPriceFromApi = queryPriceFromApi;
    }
}
