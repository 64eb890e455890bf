/*
 * Saves mall orders in one of two modes, chosen by MalOrderUtil.getDefaultMalVersion. In the new
 * mode, onAddValidators adds the goods validators and builds MalGoods for every entry with live
 * platform prices. It then caches a snapshot of each goods and stores the cache keys in an
 * operation variable, which onReturnOperation reads to remove those entries. Before the
 * transaction, new orders from platforms other than the self-operated one are submitted to their
 * e-commerce platform, and the returned order id, status and prices are written back. In the old
 * mode, receipt and goods references are replaced with objects loaded from cache, and after the
 * transaction goods-to-material pairs are sent to a mapping service.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.util.EmalStatusUtil;
import kd.scm.common.enums.JDOrderStatusEnum;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResult;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResultSku;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalEcSubmitOrderService;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.common.util.MalBizFowUtil;
import kd.scm.mal.domain.model.goods.MalCacheGoodsInfo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.opplugin.validator.MalGoodsStatusValidator;
import kd.scm.mal.opplugin.validator.MalLicenseValidator;
import kd.scm.mal.opplugin.validator.MalOrderRowLimitValidator;
import kd.scm.mal.opplugin.validator.MalSaleableValidator;
import kd.scm.malcore.cache.CacheKeyHelper;
import kd.scm.malcore.cache.MalObjectCache;

public class MalOrderSaveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(MalOrderSaveOp.class.getName());

	/**
	 * Name of the operation variable that carries the JSON list of cache keys from cacheGoodsInfo
	 * to onReturnOperation, where the cached entries are removed.
	 */
	private static final String CACHE_KEYS = "cacheKeys";

	/**
	 * Declares the fields to load with each bill so the later handlers in this plugin can read
	 * them from the data entities.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billtype");
		e.getFieldKeys().add("entryentity.purtype");
		e.getFieldKeys().add("entryentity.linetype");
		e.getFieldKeys().add("businesstype");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("material.id");
		e.getFieldKeys().add("goods.id");
		e.getFieldKeys().add("goods.number");
		e.getFieldKeys().add("platform");
		e.getFieldKeys().add("deporg");
		e.getFieldKeys().add("rcvorg");
		e.getFieldKeys().add("settleorg");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("malinvtype");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// The mode is read once and applied to every valid bill in the batch.
		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
			DynamicObject malOrderDyn = obj.getDataEntity();
			String platform = malOrderDyn.getString("platform");
			// 新增、非自营下单，调用第三方平台下单
			if (defaultMalVersion && malOrderDyn.getLong("id") == 0
					&& !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
				// The submit service is resolved per platform; when none is registered for it, the
				// bill is saved without an external order.
				MalEcSubmitOrderService malEcSubmitOrderService =
						MalBusinessFactory.serviceOf(MalEcSubmitOrderService.class, platform);
				if (malEcSubmitOrderService != null) {
					// The order is submitted first and the platform result is then persisted,
					// because the saved e-commerce order's primary key is needed for the links
					// written back below.
					MalEcSubmitOrderResult malEcSubmitOrderResult =
							malEcSubmitOrderService.submitEcOrder(malEcSubmitOrderService.prepareSubmitOrderParam(malOrderDyn));
					DynamicObject ecOrderDyn =
							malEcSubmitOrderService.saveEcOrder(malEcSubmitOrderResult);
					updateMalOrderByEcSubmitResult(malEcSubmitOrderResult, malOrderDyn, ecOrderDyn);
				}
			}
		}
	}

	/**
	 * Writes the platform's answer into the mall order: the JD status, the external order id, the
	 * link to the saved e-commerce order, the mapped mall status, and per-entry tax price, rate
	 * and order link, then recalculates the entries.
	 */
	private void updateMalOrderByEcSubmitResult(MalEcSubmitOrderResult malEcSubmitOrderResult,
			DynamicObject malOrderDyn, DynamicObject ecOrderDyn) {

		String platform = malOrderDyn.getString("platform");
		if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
				|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
			// For JD and JDPRO orders, a paytype of 4 gives status CONFIRM and any other paytype
			// gives CREATE.
			if (malOrderDyn.getInt("paytype") == 4) {
				malOrderDyn.set("jdorderstatus", JDOrderStatusEnum.CONFIRM.getName());
			} else {
				malOrderDyn.set("jdorderstatus", JDOrderStatusEnum.CREATE.getName());
			}
		}
		malOrderDyn.set("jdorderid", malEcSubmitOrderResult.getEcOrderId());
		// Both the id field and the reference object are set, so the link and its id agree before
		// saving.
		malOrderDyn.set("ecorderid_id", ecOrderDyn.getPkValue());
		malOrderDyn.set("ecorderid", ecOrderDyn);
		MalEcSubmitOrderService malEcSubmitOrderService =
				MalBusinessFactory.serviceOf(MalEcSubmitOrderService.class, platform);
		if (malEcSubmitOrderService != null) {
			// 回写电商状态
			String orderStatusFieldKey =
					malEcSubmitOrderService.getOrderStatusFieldKey();
			// The platform status is read from the e-commerce order under the field key its
			// service names, then converted to a mall status number by EmalStatusUtil, with "1"
			// and the platform passed along.
			malOrderDyn.set("orderstatus", EmalStatusUtil.getNumber(
					ecOrderDyn.get(orderStatusFieldKey).toString(), "1", platform));
		}
		// Each entry is matched against every returned SKU by goods id. An entry with no match
		// keeps its price, rate and order link; if several SKUs share one goods id, the last one's
		// values remain.
		for (DynamicObject entry : malOrderDyn.getDynamicObjectCollection("entryentity")) {
			Long goodsId = entry.getLong("goods_id");
			for (MalEcSubmitOrderResultSku sku : malEcSubmitOrderResult
					.getMalEcSubmitOrderResultSkuList()) {
				if (goodsId.equals(sku.getGoodsId())) {
					if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
							|| EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)
							|| EcPlatformEnum.ECPLATFORM_XY.getVal().equals(platform)) {
						// Only JD, JDPRO and XY take the platform's tax price; other platforms
						// keep the entry's price but still receive the rate and order link.
						entry.set("taxprice", sku.getTaxPrice());
					}
					// An empty rate from the platform leaves the entry's existing rate in place.
					if (!ObjectUtils.isEmpty(sku.getTaxRate())) {
						entry.set("taxrate", sku.getTaxRate());
					}
					entry.set("order_id", ecOrderDyn.getPkValue());
					entry.set("order", ecOrderDyn.getPkValue());
				}
			}
		}
		// Recalculation runs after every entry has been updated, so it works from the new prices
		// and rates.
		Cal4DynamicObj.reCalBill(malOrderDyn, "entryentity");
	}

	/**
	 * Collects a goods-id-to-material-id pair from every entry where both ids are non-zero; when
	 * one goods appears on several rows, the last row's material wins. The initial capacity is 16
	 * per bill, so 3 bills give 48.
	 */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		Map<Long, Long> prodAndMaterialMap = new HashMap<Long, Long>(e.getDataEntities().length << 4);
		for (DynamicObject obj : e.getDataEntities()) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				if (0L != entry.getLong("goods_id") && 0L != entry.getLong("material_id")) {
					prodAndMaterialMap.put(entry.getLong("goods_id"), entry.getLong("material_id"));
				}
			}
		}
		if (!prodAndMaterialMap.isEmpty()) {
			log.info("更新商品物料对应关系表信息:" + prodAndMaterialMap);
			// A failure of the mapping sync is only logged, so it does not change the result of
			// the save that has already committed.
			try {
				DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmMatMappingService", "syncProdMaterialMapping",
						new Object[] {prodAndMaterialMap});
			} catch (Exception exception) {
				log.error(ExceptionUtil.getStackTrace(exception));
			}
		}
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
		// Bills with no bill type (id 0) get this default type, with both the id and the loaded
		// object set.
		DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(1317361223599179776L, "bos_billtype");
		for (DynamicObject malOrderDyn : e.getDataEntities()) {
			if (malOrderDyn.getLong("billtype_id") == 0L) {
				malOrderDyn.set("billtype_id", 1317361223599179776L);
				malOrderDyn.set("billtype", billType);
			}
		}
		if (MalOrderUtil.getDefaultMalVersion()) {
			//新版逻辑，保存时商品校验，平台商品，商品，库存，起订量相关的校验。
			e.addValidator(new MalLicenseValidator());
			e.addValidator(new MalGoodsStatusValidator());
			e.addValidator(new MalSaleableValidator());
			e.addValidator(new MalOrderRowLimitValidator());
			//下单基本推送相关校验。在此处做校验。
			DynamicObject[] dataEntities = e.getDataEntities();
			List<String> cacheKeys = new ArrayList<>();
			// The initial capacity assumes about 16 entries per bill.
			List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(dataEntities.length*16);
			Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
			// Overwritten for each bill, so after the loop it holds the last bill's deporg, and
			// that one org is passed to place-order validation for the whole batch.
			long depOrgId = 0;
			for (DynamicObject malOrderDyn : dataEntities) {
				DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
				depOrgId = malOrderDyn.getLong("deporg.id");
				for (DynamicObject entry : entryCol) {
					MalMatGoodsInitParam malMatGoodsInitParam = MalMatGoodsInitParam
							.buildGeneralParam(entry.getLong("goods_id"),
									malOrderDyn.getString("platform"), entry.getBigDecimal("qty"),
									malOrderDyn.getString("receipt.address"), depOrgId);
					//保存时需要实时调用电商价格
					malMatGoodsInitParam.setQueryPriceFromApi(true);
					malMatGoodsInitParams.add(malMatGoodsInitParam);
					// Keyed by goods id across all bills, so a goods on two rows keeps only the
					// later quantity: rows of 2 and 5 leave 5.
					goodsIdToQtyMap.put(entry.getLong("goods_id"), entry.getBigDecimal("qty"));
					cacheKeys.add(CacheKeyHelper.keyForTrace(entry.getString("goods_id")));
				}
			}
			// An effectively final copy is needed because the anonymous validator below captures
			// it.
			long orgId = depOrgId;
			// Built once here, before any validator runs, and shared by placeOrderValidator and
			// cacheGoodsInfo.
			Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
			// Checks the goods against their quantities and throws one KDBizException carrying
			// every error. The errors are joined with ";" and a line separator, so errors A and B
			// become "A;" then "B" on the next line.
			AbstractValidator placeOrderValidator =  new AbstractValidator() {
				@Override
				public void validate() {
					MalPlaceOrderService malPlaceOrderService = MalBusinessFactory.serviceOf(MalPlaceOrderService.class);
					MalPlaceOrderValidateResult malPlaceOrderValidateResult = malPlaceOrderService
							.validateGoodsForPlaceOrder(goodsIdToQtyMap, malGoodsMap, true, orgId);
					if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
						throw new KDBizException(String.join(";" + System.lineSeparator(),
								malPlaceOrderValidateResult.getErrorInfos()));
					}
				}
			};
			e.addValidator(placeOrderValidator);
			// The snapshot is cached now and removed in onReturnOperation using the keys stored in
			// the operation variable.
			cacheGoodsInfo(cacheKeys, malGoodsMap);
		} else {
			//旧版逻辑
			// 更新业务流程
			MalBizFowUtil.setBizTypeByPurtype(Arrays.asList(e.getDataEntities()));
			Set<Long> receiptIdSet = new HashSet<Long>(16);
			Set<Long> goodsIdSet = new HashSet<Long>(32);
			for (DynamicObject malOrderDyn : e.getDataEntities()) {
				// Only bills with a receipt value add an id, and only entries with a goods value
				// do.
				if (StringUtils.isNotBlank(malOrderDyn.get("receipt"))) {
					receiptIdSet.add(malOrderDyn.getLong("receipt"));
				}
				DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryCol) {
					if (StringUtils.isNotBlank(entry.get("goods"))) {
						goodsIdSet.add(entry.getLong("goods"));
					}
				}
			}
			// One cache load for each entity type covers every collected id, instead of a load per
			// row.
			Map<Object, DynamicObject> malAddressDynMap =
					BusinessDataServiceHelper.loadFromCache(receiptIdSet.toArray(), "mal_address");
			Map<Object, DynamicObject> goodsDynMap =
					BusinessDataServiceHelper.loadFromCache(goodsIdSet.toArray(), "pmm_prodmanage");
			for (DynamicObject malOrderDyn : e.getDataEntities()) {
				if (StringUtils.isNotBlank(malOrderDyn.get("receipt"))) {
					malOrderDyn.set("receipt",
							malAddressDynMap.get(malOrderDyn.getLong("receipt")));

				}
				DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryCol) {
					entry.set("goods", goodsDynMap.get(entry.getLong("goods")));
				}
			}
		}
	}

	/**
	 * For each built goods, stores its price, tax, rate, minimum quantity and product number under
	 * the trace key of its id. It then saves the key list gathered from the entries as JSON, so
	 * the return handler can remove the same keys.
	 */
	private void cacheGoodsInfo(List<String> cacheKeys, Map<Long, MalGoods> malGoodsMap) {
		MalObjectCache<MalCacheGoodsInfo> goodsInfoCache = getGoodsInfoCache();
		for (MalGoods malGoods: malGoodsMap.values()) {
			MalCacheGoodsInfo malCacheGoodsInfo = new MalCacheGoodsInfo();
			malCacheGoodsInfo.setGoodsId(malGoods.getId());
			malCacheGoodsInfo.setProductNumber(malGoods.getProductNumber());
			malCacheGoodsInfo.setMinOrderQty(malGoods.getMinOrderQty());
			malCacheGoodsInfo.setPrice(malGoods.getPrice());
			malCacheGoodsInfo.setTaxPrice(malGoods.getTaxPrice());
			malCacheGoodsInfo.setTaxRate(malGoods.getTaxRate());
			malCacheGoodsInfo.setEcPrice(malGoods.getEcPrice());
			goodsInfoCache.put(CacheKeyHelper.keyForTrace(String.valueOf(malGoods.getId())),
					malCacheGoodsInfo);
		}
		getOption().setVariableValue(CACHE_KEYS, SerializationUtils.toJsonString(cacheKeys));
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		// Cleanup runs only in the new mode, the only mode that fills the cache; a blank variable
		// means nothing was cached.
		if (MalOrderUtil.getDefaultMalVersion()) {
			String cacheKeys = getOption().getVariableValue(CACHE_KEYS);
			if (StringUtils.isNotBlank(cacheKeys)) {
				List<String> cacheKeyList =
						(List<String>) SerializationUtils.fromJsonString(cacheKeys, List.class);
				MalObjectCache<MalCacheGoodsInfo> goodsInfoCache = getGoodsInfoCache();
				goodsInfoCache.remove(cacheKeyList.toArray(new String[0]));
			}
		}
	}

	private MalObjectCache<MalCacheGoodsInfo> getGoodsInfoCache() {
		return MalObjectCache.get(MalCacheGoodsInfo.class);
	}

}
