/*
 * Submits mall orders: MalOrderSubmitValidator checks them, and in the new mode, inside the
 * transaction, inventory is locked through the pmm goods inventory service for self-source orders
 * only. After the transaction, each entry's quantity is passed to MalPlan, keyed by its ERP source
 * entry id.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.domain.model.plan.MalPlan;
import kd.scm.mal.opplugin.validator.MalOrderSubmitValidator;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public class MalOrderSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * Loads the entries, goods, quantities, source ids and header fields that the handlers below
	 * read.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.goods");
		e.getFieldKeys().add("platform");
		e.getFieldKeys().add("entryentity.erpsourceentryid");
		e.getFieldKeys().add("entryentity.qty");
		e.getFieldKeys().add("deporg");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("receipt.address.id");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MalOrderSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if(MalOrderUtil.getDefaultMalVersion()){
			DynamicObject[] dynamicObjects = e.getDataEntities();
			GoodsInventoryHandleParam goodsInventoryHandleParam=new GoodsInventoryHandleParam();
			List<GoodsInventoryHandleOrder> orderList=new ArrayList<>(dynamicObjects.length);

			for(DynamicObject dynamicObject : dynamicObjects){
				// Only orders whose platform is the self product source lock inventory; other
				// orders are skipped here.
				if(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(dynamicObject.getString("platform"))){
					GoodsInventoryHandleOrder goodsInventoryHandleOrder=new GoodsInventoryHandleOrder();
					// Each lock request is tagged with the operation name, entity name and bill
					// number, along with one SKU per entry.
					goodsInventoryHandleOrder.setOperationName("submit");
					goodsInventoryHandleOrder.setEntityName("mal_order");
					goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
					DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
					List<GoodsInventoryHandleSku> skuList=new ArrayList<>(dynamicObjectCollection.size());
					for (DynamicObject entry : dynamicObjectCollection) {
						long goodsId = entry.getLong("goods_id");
						GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
						sku.setGoodsId(goodsId);
						// Reads the number from the goods reference, which is loaded because
						// entryentity.goods is declared in onPreparePropertys.
						sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
						sku.setQty(entry.getBigDecimal("qty"));
						skuList.add(sku);
					}
					goodsInventoryHandleOrder.setSkuList(skuList);
					orderList.add(goodsInventoryHandleOrder);
				}
			}
			goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(orderList);
			// The service is called only when at least one self-source order exists. Because the
			// call runs in beginOperationTransaction, it happens inside the submit transaction.
			if(!orderList.isEmpty()){
				DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService", "addGoodsLockInventoryQty",
						new Object[]{goodsInventoryHandleParam});
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Keyed by ERP source entry id: rows with an empty id are skipped, and rows sharing an id
		// keep the last quantity.
		Map<String ,BigDecimal> erpSourceEntryIdQtyMap = new HashMap<>();
		for (DynamicObject obj : e.getDataEntities()) {
			DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				if (StringUtils.isNotEmpty(entry.getString("erpsourceentryid"))) {
					erpSourceEntryIdQtyMap.put(entry.getString("erpsourceentryid"),entry.getBigDecimal("qty"));
				}
			}
		}
		// Runs even when the map is empty, for example when no entry has a source id.
		MalPlan.batchUpdateJoinQtyAndQty(erpSourceEntryIdQtyMap);
	}
}
