/*
 * Builds MalGoods views of pmm_prodmanage goods in one batch, keyed by goods id. batchInstance
 * first collects the requested ids and which of them want a live price. It then loads every goods
 * from cache, copies the stored price fields and, if asked, the free inventory, and groups
 * platform goods that want a live price by platform. Finally it makes one EcGroupApiUtil.getPrice
 * call per platform and writes each returned price into ecPrice.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;

/**
 * A mall goods (pmm_prodmanage) as an order row sees it.
 */
public class MalGoods {

    private Long id;
    private String productNumber;
    private String platform;
    private BigDecimal minOrderQty;
    private BigDecimal price;
    private BigDecimal taxPrice;
    private BigDecimal taxRate;
    /**
     * Live platform price. It stays null unless a param asked for it, the goods is on a platform,
     * and the API returned a price for its number.
     */
    private BigDecimal ecPrice;
    /**
     * Null unless batchInstance ran with withInventory.
     */
    private BigDecimal availableQty;

    /**
     * Builds the goods of the params by id. withInventory loads the available inventory (inventory less
     * locked); onSaleOnly leaves out goods that are not on sale. A goods on a platform whose param asks
     * for it gets the platform's current price as ecPrice.
     */
    public static Map<Long, MalGoods> batchInstance(List<MalMatGoodsInitParam> params, boolean withInventory,
            boolean onSaleOnly) {
        // The sets load a goods once even if several params name it. If any of those params asks
        // for an API price, the goods gets one.
        Set<Long> goodsIds = new HashSet<>();
        Set<Long> apiPriceGoodsIds = new HashSet<>();
        for (MalMatGoodsInitParam param : params) {
            goodsIds.add(param.getGoodsId());
            if (param.isQueryPriceFromApi()) {
                apiPriceGoodsIds.add(param.getGoodsId());
            }
        }
        Map<Long, MalGoods> malGoodsMap = new HashMap<>();
        Map<String, List<String>> platformToSkus = new HashMap<>();
        for (DynamicObject goodsDyn : BusinessDataServiceHelper.loadFromCache(goodsIds.toArray(), "pmm_prodmanage")
                .values()) {
            // Only status "A" passes when onSaleOnly is set. Filtered goods, and ids the cache
            // cannot load, are absent from the result, so callers must expect missing keys.
            if (onSaleOnly && !"A".equals(goodsDyn.getString("status"))) {
                continue;
            }
            MalGoods malGoods = new MalGoods();
            malGoods.id = goodsDyn.getLong("id");
            malGoods.productNumber = goodsDyn.getString("number");
            malGoods.platform = goodsDyn.getString("platform");
            malGoods.minOrderQty = goodsDyn.getBigDecimal("minorderqty");
            malGoods.price = goodsDyn.getBigDecimal("price");
            malGoods.taxPrice = goodsDyn.getBigDecimal("taxprice");
            malGoods.taxRate = goodsDyn.getBigDecimal("taxrate");
            if (withInventory) {
                // The value is inventory minus locked quantity: 10 in stock with 3 locked gives 7.
                // It turns negative when more is locked than held.
                malGoods.availableQty = goodsDyn.getBigDecimal("inventoryqty").subtract(goodsDyn.getBigDecimal("lockqty"));
            }
            malGoodsMap.put(malGoods.id, malGoods);
            // Self-operated goods and goods with no platform never go to the API, so their ecPrice
            // stays null even when asked for.
            if (apiPriceGoodsIds.contains(malGoods.id) && malGoods.isOnPlatform()) {
                platformToSkus.computeIfAbsent(malGoods.platform, k -> new ArrayList<>()).add(malGoods.productNumber);
            }
        }
        for (Map.Entry<String, List<String>> entry : platformToSkus.entrySet()) {
            Map<String, BigDecimal> skuToPrice = EcGroupApiUtil.getPrice(entry.getKey(), entry.getValue());
            for (MalGoods malGoods : malGoodsMap.values()) {
                // The check matches on both platform and number, so a goods with the same number
                // on another platform does not take this platform's price.
                if (entry.getKey().equals(malGoods.platform) && entry.getValue().contains(malGoods.productNumber)) {
                    // A number missing from the API reply leaves ecPrice null.
                    malGoods.ecPrice = skuToPrice.get(malGoods.productNumber);
                }
            }
        }
        return malGoodsMap;
    }

    public boolean isOnPlatform() {
        // A blank platform or the self-operated value both count as not on a platform.
        return StringUtils.isNotBlank(platform) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform);
    }

    public Long getId() {
        return id;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getEcPrice() {
        return ecPrice;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }
}
