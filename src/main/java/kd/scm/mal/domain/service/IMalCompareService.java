package kd.scm.mal.domain.service;

import java.util.List;
import java.util.Map;

/**
 * 商城比价服务
 */
public interface IMalCompareService {

    /**
     * 为每个商品生成一张比价单（mal_compareprice），返回 商品id -> 比价单id
     */
    Map<Long, Long> addComparePriceRecord(Map<Long, List<Long>> goodsSameKindMap, long userId, long orgId);
}
